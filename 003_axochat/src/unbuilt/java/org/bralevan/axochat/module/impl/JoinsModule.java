/*
 * Replaces the server's own join and quit broadcasts with handling done by a JoinsManager. enable
 * builds a fresh manager, loads it and registers this listener, and disable unloads the manager
 * and unregisters the listener. Both handlers run at HIGHEST priority, so they clear the default
 * message after nearly every other listener has had its turn. While the module reports itself
 * enabled, they then pass the player to the manager.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.JoinsManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinsModule extends org.bralevan.axochat.module.Module implements Listener {
    private JoinsManager joinsManager;

    public JoinsModule(AxoChat plugin) {
        super(plugin, "joins");
    }

    @Override
    public void enable() {
        joinsManager = new JoinsManager(plugin);
        joinsManager.load();

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        // The null check covers disable running before any enable has created a manager.
        if (joinsManager != null) {
            joinsManager.unload();
        }

        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) {
            return;
        }

        // Clearing the message here leaves the manager as the only source of join output from this
        // module.
        event.joinMessage(null);
        joinsManager.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!isEnabled()) {
            return;
        }

        event.quitMessage(null);
        joinsManager.handleQuit(event.getPlayer());
    }
}
