/*
 * Module "caps-filter" that cancels chat messages which LegacyCapsFilterService rejects, both
 * through a pipeline processor and through an asynchronous chat listener. The legacy service is
 * made once in the constructor and outlives enable and disable, while a new CapsFilterProcessor is
 * registered on each enable and removed by name on disable. The listener stands aside when the
 * synchronous pipeline is active or the module is off.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.CapsFilterProcessor;
import org.bralevan.axochat.feature.chat.pipeline.ChatPipelineService;
import org.bralevan.axochat.feature.moderation.caps.LegacyCapsFilterService;
import org.bralevan.axochat.module.Module;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class CapsFilterModule extends Module implements Listener {
    /**
     * Decides for the asynchronous listener whether a message is cancelled; shared across every
     * enable cycle.
     */
    private final LegacyCapsFilterService legacyFilterService;

    public CapsFilterModule(AxoChat plugin) {
        super(plugin, "caps-filter");
        this.legacyFilterService = new LegacyCapsFilterService(plugin);
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // With a null pipeline service, only the listener route applies.
        ChatPipelineService pipeline = plugin.getChatPipelineService();
        if (pipeline != null) {
            pipeline.register(new CapsFilterProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        ChatPipelineService pipeline = plugin.getChatPipelineService();
        if (pipeline != null) {
            pipeline.unregister("caps-filter");
        }
    }

    /**
     * LOW priority places this check before handlers at NORMAL or higher.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (AsyncChatModuleSupport.shouldSkip(plugin, isEnabled())) return;

        Player player = AsyncChatModuleSupport.player(event);
        String originalMessage = AsyncChatModuleSupport.plainMessage(event);
        // Each exemption and threshold lives in shouldCancel; this handler only acts on its
        // answer.
        if (!legacyFilterService.shouldCancel(player, originalMessage)) return;

        // The warning is sent first, then the message is cancelled.
        AsyncChatModuleSupport.sendMiniMessageWarning(player, plugin, "chat.caps-warning");
        event.setCancelled(true);
    }
}
