/*
 * Routes chat from permitted players into a staff channel run by StaffChatCommand. The command
 * object holds each player's toggle state and does the sending. This module reads that state
 * through isToggled and passes messages on through the sendStaffMessage overloads, which do
 * nothing until registerCommands has created the command. The listener is registered once per
 * enable and unregistered on disable, and players who quit are removed from the command's state.
 */
package org.bralevan.axochat.module.impl;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Arrays;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.StaffChatCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class StaffChatModule extends org.bralevan.axochat.module.Module implements Listener {
    private StaffChatCommand command;
    private boolean commandsRegistered;
    private boolean listenerRegistered;

    public StaffChatModule(AxoChat plugin) {
        super(plugin, "staff-chat");
    }

    @Override
    public void enable() {
        if (!listenerRegistered) {
            this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
            listenerRegistered = true;
        }
    }

    @Override
    public void registerCommands() {
        if (!commandsRegistered) {
            command = new StaffChatCommand(this.plugin);
            this.plugin.registerCommand(
                    "staffchat",
                    new ModuleCommand("staffchat", Arrays.asList("staff", "sc"), this, command)
            );
            commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        listenerRegistered = false;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        // The handler only acts on the asynchronous chat path and stays inactive while the
        // synchronous pipeline is in use.
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        Player player = event.getPlayer();
        // Players without axochat.staffchat chat normally, even if their message starts with # or
        // they toggled staff chat on earlier.
        if (!player.hasPermission("axochat.staffchat")) {
            return;
        }

        String originalMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        if (originalMessage == null || originalMessage.isBlank()) {
            return;
        }

        // isToggled returns false while the command has not been created yet, which leaves the #
        // prefix as the only way into staff chat.
        boolean isToggled = isToggled(player.getUniqueId());
        boolean hasPrefix = originalMessage.startsWith("#");

        // A message goes to staff chat if the sender has toggled it on or the message starts with
        // #. For example, "# hello" is sent as "hello", and a toggled sender's " hi " is sent as
        // "hi".
        if (!isToggled && !hasPrefix) {
            return;
        }

        // The public message is cancelled before the empty check, so a bare "#" is swallowed and
        // nothing is sent.
        event.setCancelled(true);

        String message = hasPrefix ? originalMessage.substring(1).trim() : originalMessage.trim();
        if (message.isEmpty()) {
            return;
        }

        sendStaffMessage(player, message);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // onQuit has no enabled check, so toggle state is cleared whenever a player leaves while
        // this listener is registered.
        if (command != null) {
            command.removePlayer(event.getPlayer().getUniqueId());
        }
    }

    public boolean isToggled(UUID playerId) {
        return command != null && command.isToggled(playerId);
    }

    public void sendStaffMessage(String senderName, String message) {
        if (command != null) {
            command.sendStaffMessage(senderName, message);
        }
    }

    public void sendStaffMessage(Player sender, String message) {
        if (command != null) {
            command.sendStaffMessage(sender, message);
        }
    }
}
