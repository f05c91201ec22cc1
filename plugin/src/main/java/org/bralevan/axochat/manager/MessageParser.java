/*
 * Static entry point for turning raw text into Adventure components and for sanitizing chat input;
 * every method forwards to MessageParserCore with the same arguments. The overloads differ in
 * whether a player supplies context, whether named components are merged in, and whether the
 * message has already been sanitized. The private constructor blocks instantiation.
 */
package org.bralevan.axochat.manager;

import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.core.message.MessageParserCore;
import org.bukkit.entity.Player;

public final class MessageParser {

    private MessageParser() {}

    /**
     * Returns a String rather than a component, so the result can be stored or parsed later.
     */
    public static String sanitize(AxoChat plugin, Player player, String message) {
        return MessageParserCore.sanitize(plugin, player, message);
    }

    public static Component parse(AxoChat plugin, Player player, String message) {
        return MessageParserCore.parse(plugin, player, message);
    }

    /**
     * Variant with no player, for text that needs no player context.
     */
    public static Component parse(AxoChat plugin, String message) {
        return MessageParserCore.parse(plugin, message);
    }

    /**
     * The name-to-component map is handed on unchanged for the core to merge into the parsed text.
     */
    public static Component parseWithComponents(AxoChat plugin, Player player, String message, Map<String, Component> components) {
        return MessageParserCore.parseWithComponents(plugin, player, message, components);
    }

    /**
     * Combines a format string with an already built player-name component and message component
     * into one line.
     */
    public static Component parseChatFormat(
        AxoChat plugin,
        Player player,
        String format,
        Component playerNameComponent,
        Component messageComponent
    ) {
        return MessageParserCore.parseChatFormat(plugin, player, format, playerNameComponent, messageComponent);
    }

    public static Component parseSanitizedChatMessage(AxoChat plugin, Player player, String sanitizedMessage) {
        return MessageParserCore.parseSanitizedChatMessage(plugin, player, sanitizedMessage);
    }

    public static Component parseChatMessage(AxoChat plugin, Player player, String message) {
        return MessageParserCore.parseChatMessage(plugin, player, message);
    }
}
