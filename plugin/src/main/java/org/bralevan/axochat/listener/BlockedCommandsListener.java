/*
 * Rejects commands that the blocked-commands service flags. When the module is on and the decision
 * says cancel, the event is cancelled and the service applies the decision's effects to the
 * player. Unlike the chat listeners, it has no synchronous-pipeline check.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.moderation.blockedcommands.BlockedCommandDecision;
import org.bralevan.axochat.feature.moderation.blockedcommands.BlockedCommandService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Blocks configured commands.
 */
public class BlockedCommandsListener implements Listener {

    private final AxoChat plugin;
    private final BlockedCommandService blockedCommandService;

    public BlockedCommandsListener(AxoChat plugin) {
        this.plugin = plugin;
        this.blockedCommandService = new BlockedCommandService(plugin);
    }

    /**
     * At LOW a blocked command is cancelled before CommandSpyListener runs at MONITOR, and that
     * listener skips cancelled commands, so blocked commands never reach command spy.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("blocked-commands")) {
            return;
        }

        Player player = event.getPlayer();
        BlockedCommandDecision decision = blockedCommandService.evaluate(player, event.getMessage());
        if (!decision.isCancelled()) {
            return;
        }

        event.setCancelled(true);
        blockedCommandService.applyEffects(player, decision);
    }
}
