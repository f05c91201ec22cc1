/*
 * Module "anti-advertising" that blocks chat judged to be advertising by two routes: a processor
 * registered with the chat pipeline service and an asynchronous chat listener. Enabling registers
 * both; disabling unregisters the listener and removes the processor by the module's name. The
 * listener stands aside when the synchronous pipeline is in use or the module is off, skips
 * players with the bypass permission, and otherwise cancels the message and sends a localized
 * warning.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.AdvertisingFilterProcessor;
import org.bralevan.axochat.module.Module;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class AntiAdvertisingModule extends Module implements Listener {

    public AntiAdvertisingModule(AxoChat plugin) {
        super(plugin, "anti-advertising");
    }

    @Override
    public void enable() {
        // Registered with this module as the listener, so HandlerList.unregisterAll(this) in
        // disable removes it.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // With no pipeline service, only the listener route is active.
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new AdvertisingFilterProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
        if (plugin.getChatPipelineService() != null) {
            // The processor is removed by the key "anti-advertising" rather than by reference,
            // since enable keeps none.
            plugin.getChatPipelineService().unregister("anti-advertising");
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        if (AsyncChatModuleSupport.shouldSkip(plugin, isEnabled())) return;

        Player player = AsyncChatModuleSupport.player(event);
        if (player.hasPermission("axochat.ad.bypass")) return;

        String originalMessage = AsyncChatModuleSupport.plainMessage(event);
        // A missing anti-advertising service lets every message through.
        if (plugin.getAntiAdvertisingService() != null && plugin.getAntiAdvertisingService().isAdvertising(originalMessage)) {
            // The warning is sent and the message cancelled only on a positive match; the warning
            // text is looked up in the player's language.
            AsyncChatModuleSupport.sendMiniMessageWarning(player, plugin, "chat.advertising-warning");
            event.setCancelled(true);
        }
    }
}
