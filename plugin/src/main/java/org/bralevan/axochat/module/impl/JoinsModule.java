/*
 * Module "joins" that hands join and quit handling to a JoinsManager. Enable builds and loads a
 * fresh manager before registering the listener, so no event reaches the handlers before loading
 * finishes; disable unloads the manager and then unregisters. Both handlers run at HIGHEST
 * priority, clear the default server message, and pass the player on to the manager.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.JoinsManager;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinsModule extends Module implements Listener {

    private JoinsManager joinsManager;

    public JoinsModule(AxoChat plugin) {
        super(plugin, "joins");
    }

    @Override
    public void enable() {
        // A new manager is built on every enable; the previous one was unloaded in disable.
        this.joinsManager = new JoinsManager(plugin);
        this.joinsManager.load();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        if (joinsManager != null) {
            joinsManager.unload();
        }
        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;
        // The default message is cleared before the manager runs, so the server's own text is
        // never shown.
        event.setJoinMessage(null);
        joinsManager.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!isEnabled()) return;
        event.setQuitMessage(null);
        joinsManager.handleQuit(event.getPlayer());
    }
}
