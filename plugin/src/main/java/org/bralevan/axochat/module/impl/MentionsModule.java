/*
 * Applies mentions to chat messages by one of two paths. Enable registers this listener for
 * asynchronous chat and, when a chat pipeline service exists, adds a MentionsProcessor to it;
 * disable removes both. When the plugin reports a synchronous pipeline, the listener leaves
 * messages untouched. Player quits are passed to MentionSupport by UUID.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.MentionsProcessor;
import org.bralevan.axochat.utils.MentionSupport;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MentionsModule extends org.bralevan.axochat.module.Module implements Listener {

    public MentionsModule(AxoChat plugin) {
        super(plugin, "mentions");
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new MentionsProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        if (plugin.getChatPipelineService() != null) {
            // Removal goes by name, so the processor instance built in enable is never kept.
            plugin.getChatPipelineService().unregister("mentions");
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent event) {
            if (plugin.usesSynchronousChatPipeline()) {
                return;
            }
            if (!isEnabled()) return;

            String originalMessage = event.getMessage();
            // MentionSupport returns a flag and the rewritten text. The event is changed only when
            // the flag is set, so a message without a mention keeps its original string.
            MentionSupport.Result result = MentionSupport.apply(plugin, event.getPlayer(), originalMessage);
            if (result.mentioned()) {
                event.setMessage(result.message());
            }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // There is no isEnabled check here; it runs whenever the listener is registered, which is
        // from enable until disable.
        MentionSupport.onPlayerQuit(event.getPlayer().getUniqueId());
    }
}
