/*
 * Cancels asynchronous chat from players that the legacy mute-chat check rejects, and sends them
 * the decision's message. It acts only when the plugin is not using its synchronous chat pipeline
 * and the "mute-chat" module is enabled; a single LegacyMuteChatService, built in the constructor,
 * makes every decision.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.text.Text;
import org.bralevan.axochat.feature.moderation.mute.LegacyMuteChatService;
import org.bralevan.axochat.feature.moderation.mute.MuteChatDecision;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class MuteChatListener implements Listener {

    private final AxoChat plugin;
    private final LegacyMuteChatService muteChatService;

    public MuteChatListener(AxoChat plugin) {
        this.plugin = plugin;
        this.muteChatService = new LegacyMuteChatService(plugin);
    }

    /**
     * LOW priority lets this run before handlers registered at NORMAL or higher for the same
     * event.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        // With the synchronous pipeline in use, this listener does nothing.
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }

        if (!plugin.getModuleManager().isModuleEnabled("mute-chat")) {
            return;
        }

        Player player = event.getPlayer();
        MuteChatDecision decision = muteChatService.check(player);
        if (!decision.isCancelled()) {
            return;
        }

        // The message is cancelled first, then the decision's text is parsed with the muted player
        // as context and sent only to them.
        event.setCancelled(true);
        Text.send(player, MessageParser.parse(plugin, player, decision.getMessage()));
    }
}
