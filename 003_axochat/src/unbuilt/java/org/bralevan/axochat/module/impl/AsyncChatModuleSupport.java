/*
 * Static helpers shared by the async chat listeners in this package. They decide whether a
 * listener should step aside, read the sender and the plain text of the message, and send a
 * localized MiniMessage warning.
 */
package org.bralevan.axochat.module.impl;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;

final class AsyncChatModuleSupport {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private AsyncChatModuleSupport() {
    }

    static boolean shouldSkip(final AxoChat plugin, final boolean moduleEnabled) {
        // A listener steps aside when the plugin runs its synchronous chat pipeline or when its
        // module is off, so only one path handles each message.
        return plugin.usesSynchronousChatPipeline() || !moduleEnabled;
    }

    static Player player(final AsyncChatEvent event) {
        return event.getPlayer();
    }

    static String plainMessage(final AsyncChatEvent event) {
        // Serializes the message component to plain text and drops styling, so any counts made on
        // the result see only characters.
        return PlainTextComponentSerializer.plainText().serialize(event.message());
    }

    static void sendMiniMessageWarning(final Player player, final AxoChat plugin, final String path) {
        // Looks up the text for this player at the given path, then parses it as MiniMessage, so
        // the stored text may hold tags.
        player.sendMessage(MINI_MESSAGE.deserialize(plugin.getLanguageManager().getMessage(player, path)));
    }
}
