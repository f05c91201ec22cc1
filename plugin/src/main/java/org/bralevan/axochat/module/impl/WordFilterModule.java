/*
 * Filters banned words out of chat. Enable registers this listener and, when the pipeline service
 * is present, a WordFilterProcessor; disable removes the listener and the processor named
 * word-filter. For each message, LegacyWordFilterService decides whether to block it, which warns
 * the sender and cancels the event, or to pass it on, possibly with rewritten text.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.WordFilterProcessor;
import org.bralevan.axochat.feature.moderation.words.LegacyWordFilterDecision;
import org.bralevan.axochat.feature.moderation.words.LegacyWordFilterService;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class WordFilterModule extends org.bralevan.axochat.module.Module implements Listener {

    private final LegacyWordFilterService legacyFilterService;

    public WordFilterModule(AxoChat plugin) {
        super(plugin, "word-filter");
        this.legacyFilterService = new LegacyWordFilterService(plugin);
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new WordFilterProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("word-filter");
        }
    }

    /**
     * With LOWEST and ignoreCancelled, blocked messages are cancelled before handlers at higher
     * priorities run, and events that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // The skip decision is left to the helper, which is given the module's enabled state.
        if (AsyncChatModuleSupport.shouldSkip(plugin, isEnabled())) {
            return;
        }

        Player player = AsyncChatModuleSupport.player(event);
        String originalMessage = AsyncChatModuleSupport.plainMessage(event);
        LegacyWordFilterDecision decision = legacyFilterService.filter(player, originalMessage);
        if (decision.isCancelled()) {
            // The warning, looked up by the chat.banned-word key, is sent before the event is
            // cancelled, and the filtered text is then ignored.
            AsyncChatModuleSupport.sendMiniMessageWarning(player, plugin, "chat.banned-word");
            event.setCancelled(true);
            return;
        }

        // getMessage must be non-null here. The event is written only when filtering changed the
        // text.
        if (!decision.getMessage().equals(originalMessage)) {
            event.setMessage(decision.getMessage());
        }
    }
}
