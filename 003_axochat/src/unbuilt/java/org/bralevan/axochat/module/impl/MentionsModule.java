/*
 * Rewrites chat messages that contain mentions on the asynchronous chat path. The handler flattens
 * the message component to plain text and passes it to MentionSupport.apply. Only when the result
 * reports a mention does it replace the event message with the result's text parsed through
 * MessageParser for the sender.
 */
package org.bralevan.axochat.module.impl;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.utils.MentionSupport;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class MentionsModule extends org.bralevan.axochat.module.Module implements Listener {
    public MentionsModule(AxoChat plugin) {
        super(plugin, "mentions");
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // The listener stays registered but does nothing while the plugin uses its synchronous
        // chat pipeline.
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }

        if (!isEnabled()) {
            return;
        }

        // Plain-text serialization drops any styling the component carried, so a rewritten message
        // keeps only what MessageParser builds from the text.
        String originalMessage = PlainTextComponentSerializer.plainText().serialize(event.message());
        MentionSupport.Result result = MentionSupport.apply(plugin, originalMessage);
        // Messages without a mention keep their original component untouched.
        if (result.mentioned()) {
            event.message(MessageParser.parse(plugin, event.getPlayer(), result.message()));
        }
    }
}
