/*
 * Runs the anti-spam service over chat and commands, and tells the service when a player leaves.
 * The chat and command handlers follow one pattern. They skip when the anti-spam module is off and
 * ask the service for a decision. On a cancel verdict they cancel the event and send the
 * decision's message to the sender through MessageParser. Chat checks are skipped while the
 * synchronous chat pipeline is active, but command checks run in both modes.
 */
package org.bralevan.axochat.listener;

import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.feature.moderation.antispam.AntiSpamDecision;
import org.bralevan.axochat.feature.moderation.antispam.LegacyAntiSpamService;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Applies Anti-Spam checks to chat and command inputs.
 */
public class AntiSpamListener implements Listener {

    private final AxoChat plugin;
    private final LegacyAntiSpamService antiSpamService;

    public AntiSpamListener(AxoChat plugin) {
        this.plugin = plugin;
        this.antiSpamService = new LegacyAntiSpamService(plugin);
    }

    /**
     * At LOW this runs before the NORMAL and HIGHEST listeners, so GameListener and
     * ChatFormatListener, which ignore cancelled events, never see a message rejected here.
     * Without ignoreCancelled it also checks messages that another listener already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!plugin.getModuleManager().isModuleEnabled("anti-spam")) {
            return;
        }

        Player player = event.getPlayer();
        AntiSpamDecision decision = antiSpamService.checkChat(player, event.getMessage());
        if (!decision.isCancelled()) {
            return;
        }

        event.setCancelled(true);
        Text.send(player, MessageParser.parse(plugin, player, decision.getMessage()));
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("anti-spam")) {
            return;
        }

        Player player = event.getPlayer();
        AntiSpamDecision decision = antiSpamService.checkCommand(player, event.getMessage());
        if (!decision.isCancelled()) {
            return;
        }

        event.setCancelled(true);
        Text.send(player, MessageParser.parse(plugin, player, decision.getMessage()));
    }

    /**
     * Not gated by the module switch, so the service hears of every quit even while anti-spam is
     * disabled.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        antiSpamService.onPlayerQuit(uuid);
    }
}
