/*
 * Keeps the plugin and a JoinsManager passed in at construction and subscribes to player quit
 * events; the quit handler's body performs no action.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.joins.JoinsManager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
    private final AxoChat plugin;
    private final JoinsManager joinsManager;

    public PlayerQuitListener(AxoChat plugin, JoinsManager joinsManager) {
        this.plugin = plugin;
        this.joinsManager = joinsManager;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
    }
}
