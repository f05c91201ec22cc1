/*
 * Replaces item placeholders in chat text. On asynchronous chat it runs each message through a
 * LegacyItemPlaceholderService, which is built once in the constructor and reused. When the plugin
 * uses a synchronous pipeline, the listener returns early, and the pipeline holds the
 * ItemPlaceholderProcessor added by enable instead. Disable removes the listener and the processor
 * named item-placeholder.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.component.view.LegacyItemPlaceholderService;
import org.bralevan.axochat.feature.chat.pipeline.ItemPlaceholderProcessor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PlaceholdersModule extends org.bralevan.axochat.module.Module implements Listener {

    private final LegacyItemPlaceholderService legacyItemPlaceholderService;

    public PlaceholdersModule(AxoChat plugin) {
        super(plugin, "placeholders");
        this.legacyItemPlaceholderService = new LegacyItemPlaceholderService(plugin);
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new ItemPlaceholderProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("item-placeholder");
        }
    }

    /**
     * Because of ignoreCancelled, messages already cancelled by an earlier listener are not
     * transformed.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        if (!isEnabled()) return;

        Player player = event.getPlayer();
        String originalMessage = event.getMessage();
        String transformed = legacyItemPlaceholderService.transform(player, originalMessage);
        // transform must return non-null text, since equals is called on it. The event is written
        // only when the text changed.
        if (!transformed.equals(originalMessage)) {
            event.setMessage(transformed);
        }
    }
}
