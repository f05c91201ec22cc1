/*
 * Diverts chat into staff chat. Enable adds a StaffChatProcessor when a pipeline service exists
 * and registers this listener once. On asynchronous chat, the listener asks LegacyStaffChatService
 * whether the message is consumed, given the player's toggle state held by StaffChatCommand.
 * Consumed messages are cancelled in public chat and forwarded through the command.
 * StaffChatCommand exists only after registerCommands; until then, the toggle check and both send
 * methods do nothing.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;
import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.StaffChatCommand;
import org.bralevan.axochat.feature.chat.pipeline.StaffChatProcessor;
import org.bralevan.axochat.feature.staff.staffchat.LegacyStaffChatService;
import org.bralevan.axochat.feature.staff.staffchat.StaffChatDecision;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class StaffChatModule extends org.bralevan.axochat.module.Module implements Listener {

    private StaffChatCommand command;
    private boolean commandsRegistered;
    private boolean listenerRegistered;
    private final LegacyStaffChatService legacyStaffChatService = new LegacyStaffChatService();

    public StaffChatModule(AxoChat plugin) {
        super(plugin, "staff-chat");
    }

    @Override
    public void enable() {
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new StaffChatProcessor(plugin));
        }
        // The flag stops repeat registration while enabled; disable clears it so a later enable
        // registers again.
        if (!this.listenerRegistered) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            this.listenerRegistered = true;
        }
    }

    @Override
    public void registerCommands() {
        if (!this.commandsRegistered) {
            this.command = new StaffChatCommand(plugin);
            plugin.registerCommand("staffchat", new org.bralevan.axochat.command.ModuleCommand(
                "staffchat", Arrays.asList("staff", "sc"), this, command));
            this.commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        this.listenerRegistered = false;
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("staff-chat");
        }
    }

    /**
     * LOWEST runs first, so handlers at higher priorities see the cancellation. The handler is not
     * marked ignoreCancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        String message = event.getMessage();
        // The decision depends on the current toggle, which reads as false while no command
        // exists.
        StaffChatDecision decision = legacyStaffChatService.evaluate(player, message, isToggled(player.getUniqueId()));
        // A message that is not consumed stays in public chat unchanged.
        if (!decision.isConsumed()) {
            return;
        }

        event.setCancelled(true);
        String staffMessage = decision.getMessage();
        // A consumed decision may carry no text. The event is still cancelled, but nothing is sent
        // to staff.
        if (staffMessage != null) {
            sendStaffMessage(player, staffMessage);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removes the leaving player from the command's state; this is skipped when commands were
        // never registered.
        if (command != null) {
            command.removePlayer(event.getPlayer().getUniqueId());
        }
    }

    public boolean isToggled(UUID playerId) {
        // Returns false whenever the command has not been created; otherwise it returns the
        // command's own answer.
        return command != null && command.isToggled(playerId);
    }

    /**
     * This overload takes a plain sender name instead of a Player. Like the Player version, it
     * does nothing without a command.
     */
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
