/*
 * Ties the blocked-commands feature to the module lifecycle. enable() creates a
 * BlockedCommandsListener on first use and registers it with the server's plugin manager, and
 * disable() removes every handler that listener holds.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.listener.BlockedCommandsListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

public class BlockedCommandsModule extends Module {

    private BlockedCommandsListener listener;

    public BlockedCommandsModule(AxoChat plugin) {
        super(plugin, "blocked-commands");
    }

    @Override
    public void enable() {
        // The listener is reused across re-enables; only its event registration is redone.
        if (listener == null) {
            listener = new BlockedCommandsListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void disable() {
        // Guards a disable() that arrives before any enable(), when no listener exists yet.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
