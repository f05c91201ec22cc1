/*
 * Replaces the vanilla join and quit broadcasts with messages from the language manager. Each
 * event clears the built-in message and stops there for silent players. Otherwise it sends a
 * parsed message to every online player who holds the matching permission, then logs a plain-text
 * copy to the console. The module only acts while isEnabled is true, and its listeners are
 * registered in enable and unregistered in disable.
 */
package org.bralevan.axochat.module.impl;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinQuitModule extends org.bralevan.axochat.module.Module implements Listener {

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

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        // The vanilla message is cleared before the silent-join check, so a silent player produces
        // no join broadcast at all.
        event.joinMessage(null);

        if (player.hasPermission("axochat.silentjoin")) return;

        // The first-join key is used only when the player has never played before and the language
        // file contains that key; every other case uses the regular join key.
        String messagePath = (!player.hasPlayedBefore() && plugin.getLanguageManager().contains("join-quit.first-join")) ? "join-quit.first-join" : "join-quit.join-message";
        String fallback = "&e¡Bienvenido, nuevo jugador a &5Nova&dRealm &r%vault_prefix%%player_name%&e!";

        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (target.hasPermission("axochat.joinmessage")) {
                // The format is looked up for each recipient. An empty or null result skips that
                // recipient rather than sending a blank line.
                String format = plugin.getLanguageManager().getMessage(target, messagePath, fallback);
                if (format != null && !format.isEmpty()) {
                    target.sendMessage(org.bralevan.axochat.manager.MessageParser.parse(plugin, player, format));
                }
            }
        }

        // The console copy uses the lookup that takes no player, and the plain-text serializer
        // strips all formatting before logging.
        String consoleFormat = plugin.getLanguageManager().getMessage(messagePath, fallback);
        if (consoleFormat != null && !consoleFormat.isEmpty()) {
            net.kyori.adventure.text.Component joinComp = org.bralevan.axochat.manager.MessageParser.parse(plugin, player, consoleFormat);
            plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(joinComp));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        event.quitMessage(null);

        // Mirrors the join path: the quit message is already cleared, so silent players leave
        // without any broadcast.
        if (player.hasPermission("axochat.silentquit")) return;

        String fallback = "&e¡Hasta pronto, %vault_prefix%%player_name%! &dGracias por jugar en &5Nova&dRealm";

        for (Player target : plugin.getServer().getOnlinePlayers()) {
            if (target.hasPermission("axochat.quitmessage")) {
                String format = plugin.getLanguageManager().getMessage(target, "join-quit.quit-message", fallback);
                if (format != null && !format.isEmpty()) {
                    target.sendMessage(org.bralevan.axochat.manager.MessageParser.parse(plugin, player, format));
                }
            }
        }

        String consoleFormat = plugin.getLanguageManager().getMessage("join-quit.quit-message", fallback);
        if (consoleFormat != null && !consoleFormat.isEmpty()) {
            net.kyori.adventure.text.Component quitComp = org.bralevan.axochat.manager.MessageParser.parse(plugin, player, consoleFormat);
            plugin.getLogger().info(PlainTextComponentSerializer.plainText().serialize(quitComp));
        }
    }

}
