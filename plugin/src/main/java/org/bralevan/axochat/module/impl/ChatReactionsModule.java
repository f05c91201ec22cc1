/*
 * Manages chat reactions. Commands are registered once, and a quit listener is attached while the
 * module is enabled. Disabling detaches the listener, shuts down the reaction manager and clears
 * the chat message registry. Tracked flags let enable and registerCommands be called repeatedly
 * without registering anything twice.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.ReactCommand;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class ChatReactionsModule extends Module implements Listener {

    private boolean commandRegistered;
    /**
     * Tracks whether the quit listener is attached. Disable resets it so that a later enable can
     * attach the listener again.
     */
    private boolean listenerRegistered;

    public ChatReactionsModule(final AxoChat plugin) {
        super(plugin, "chat-reactions");
    }

    @Override
    public void enable() {
        if (!this.listenerRegistered) {
            this.plugin.getServer().getPluginManager().registerEvents(this, this.plugin);
            this.listenerRegistered = true;
        }
    }

    @Override
    public void registerCommands() {
        if (!this.commandRegistered) {
            // Registers "reaction" as an alias of "react".
            this.plugin.registerCommand("react", new ModuleCommand("react", List.of("reaction"), this, new ReactCommand(this.plugin)));
            this.commandRegistered = true;
        }
    }

    @Override
    public void disable() {
        // The listener is detached first, so no quit event reaches the reaction manager during or
        // after its shutdown.
        HandlerList.unregisterAll(this);
        this.listenerRegistered = false;
        this.plugin.getReactionManager().shutdown();
        // Clears the chat message registry along with the reactions. The command, however, stays
        // registered, because commandRegistered is never reset.
        this.plugin.getChatMessageRegistry().clear();
    }

    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // Drops the quitting player's reaction state, so it does not pile up across sessions.
        this.plugin.getReactionManager().clearReaction(event.getPlayer());
    }
}
