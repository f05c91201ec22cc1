/*
 * Loads a player's stored data on join and unloads it by UUID on quit, delegating both steps to
 * the plugin's player data store.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerDataListener implements Listener {
    private final AxoChat plugin;

    public PlayerDataListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after every other priority, so the load happens after all other join handlers
     * have run.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        plugin.getPlayerDataStore().load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getPlayerDataStore().unload(event.getPlayer().getUniqueId());
    }
}
