/*
 * Module "join-quit-messages" that replaces the server's join and quit messages with localized
 * ones. At HIGHEST priority it clears the default message, then, unless the player holds a silent
 * permission, sends each online viewer who has the matching view permission a message looked up in
 * that viewer's language, and logs a plain-text copy to the console. Placeholders resolve against
 * the joining or leaving player, not the viewer. Each lookup passes a built-in fallback string.
 */
package org.bralevan.axochat.module.impl;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.module.Module;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinQuitModule extends Module implements Listener {

    public JoinQuitModule(AxoChat plugin) {
        super(plugin, "join-quit-messages");
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    /**
     * HIGHEST runs after lower priorities, so this overrides join messages set by those handlers.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        // Cleared before the silent check, so silent players also produce no default server
        // message.
        event.setJoinMessage(null);

        if (player.hasPermission("axochat.silentjoin")) {
            return;
        }

        String messagePath;

        // The first-join message is used only when the player has never played and the key exists;
        // a new player with no first-join key gets the regular join message.
        if (!player.hasPlayedBefore() && plugin.getLanguageManager().contains("join-quit.first-join")) {
            messagePath = "join-quit.first-join";
        } else {
            messagePath = "join-quit.join-message";
        }

        String fallbackJoin = "&e¡Bienvenido, nuevo jugador a &5Stone&dPeak &r%vault_prefix%%player_name%&e!";

        // The joining player is already in the online list, so they see their own message if they
        // hold the view permission.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.hasPermission("axochat.joinmessage")) {
                // Looked up per viewer, so each one can get a different language.
                String msg = plugin.getLanguageManager().getMessage(p, messagePath, fallbackJoin);
                // A null or empty message skips that viewer only.
                if (msg != null && !msg.isEmpty()) {
                    Text.send(p, MessageParser.parse(plugin, player, msg));
                }
            }
        }

        // The console copy is looked up without a player.
        String consoleMsg = plugin.getLanguageManager().getMessage(messagePath, fallbackJoin);
        if (consoleMsg != null && !consoleMsg.isEmpty()) {
            Component joinComp = MessageParser.parse(plugin, player, consoleMsg);
            // Serialized to plain text so the logger receives no formatting.
            plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(joinComp));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        // Cleared before the silent check, matching the join handler.
        event.setQuitMessage(null);

        if (player.hasPermission("axochat.silentquit")) {
            return;
        }

        String fallbackQuit = "&e¡Hasta pronto, %vault_prefix%%player_name%! &dGracias por jugar en &5Stone&dPeak";

        // The quitting player can still be in the online list while this event runs.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p.hasPermission("axochat.quitmessage")) {
                String msg = plugin.getLanguageManager().getMessage(p, "join-quit.quit-message", fallbackQuit);
                if (msg != null && !msg.isEmpty()) {
                    Text.send(p, MessageParser.parse(plugin, player, msg));
                }
            }
        }

        // The console line uses the same key as the players' messages, looked up without a player.
        String consoleMsg = plugin.getLanguageManager().getMessage("join-quit.quit-message", fallbackQuit);
        if (consoleMsg != null && !consoleMsg.isEmpty()) {
            Component quitComp = MessageParser.parse(plugin, player, consoleMsg);
            plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(quitComp));
        }
    }
}
