/*
 * Checks chat text with the anti-unicode service. On a cancel verdict it cancels the event and
 * sends the decision's message to the sender. It does nothing while the synchronous chat pipeline
 * is active or the anti-unicode module is off.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.feature.moderation.unicode.AntiUnicodeDecision;
import org.bralevan.axochat.feature.moderation.unicode.LegacyAntiUnicodeService;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Applies anti-unicode checks to chat messages.
 */
public class AntiUnicodeListener implements Listener {

    private final AxoChat plugin;
    private final LegacyAntiUnicodeService antiUnicodeService;

    public AntiUnicodeListener(AxoChat plugin) {
        this.plugin = plugin;
        this.antiUnicodeService = new LegacyAntiUnicodeService(plugin);
    }

    /**
     * Asks the service to reload its settings; the listener keeps no settings of its own.
     */
    public void loadConfig() {
        this.antiUnicodeService.reload();
    }

    /**
     * At LOW this runs before GameListener and ChatFormatListener, which ignore cancelled events,
     * so a rejected message is neither taken as an answer nor broadcast.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!plugin.getModuleManager().isModuleEnabled("anti-unicode")) {
            return;
        }

        Player player = event.getPlayer();
        AntiUnicodeDecision decision = antiUnicodeService.check(player, event.getMessage());
        if (!decision.isCancelled()) {
            return;
        }

        event.setCancelled(true);
        Text.send(player, MessageParser.parse(plugin, player, decision.getMessage()));
    }
}
