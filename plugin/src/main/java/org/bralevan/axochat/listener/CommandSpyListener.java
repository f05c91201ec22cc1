/*
 * Reports each player command that was not cancelled to the command spy service while the
 * command-spy module is on.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.staff.commandspy.CommandSpyService;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandSpyListener implements Listener {

    private final AxoChat plugin;

    public CommandSpyListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs last, so the cancel check sees the final verdict of the LOW listeners, such as
     * blocked commands and anti-spam.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("command-spy")) {
            return;
        }

        if (event.isCancelled()) {
            return;
        }

        CommandSpyService.observeCommand(plugin, event.getPlayer(), event.getMessage());
    }
}
