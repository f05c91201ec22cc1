/*
 * Provides the helpers behind the private-message commands: error replies, ignore checks, argument
 * joining, delivery and player-name completion. Delivery parses the message once into a component.
 * It then wraps that component in a localized format for each viewer: the sender, the receiver and
 * every spying player. It records reply targets in both directions and finally forwards the raw
 * text to the network when that is active.
 */
package org.bralevan.axochat.command

import java.util.Locale
import java.util.UUID

import net.kyori.adventure.text.Component

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

object PrivateMessageSupport {

    @JvmStatic
    fun sendNoPermission(player: Player, plugin: AxoChat) {
        CommandMessageSupport.sendMiniMessage(player, plugin, "no-permission")
    }

    @JvmStatic
    fun sendPlayerNotFound(player: Player, plugin: AxoChat) {
        CommandMessageSupport.sendMiniMessage(player, plugin, "messaging.player-not-found")
    }

    /**
     * Checks the receiver's ignore list first, then the sender's. On the first match the sender
     * gets one explanation and true is returned, so at most one message is sent. A true result
     * means a conflict has already been reported to the sender.
     */
    @JvmStatic
    fun hasIgnoreConflict(plugin: AxoChat, sender: Player, receiver: Player): Boolean {
        if (plugin.chatManager.isIgnoring(receiver.uniqueId, sender.uniqueId)) {
            CommandMessageSupport.sendMiniMessage(sender, plugin, "messaging.ignored")
            return true
        }

        if (plugin.chatManager.isIgnoring(sender.uniqueId, receiver.uniqueId)) {
            CommandMessageSupport.sendMiniMessage(sender, plugin, "messaging.ignoring")
            return true
        }

        return false
    }

    @JvmStatic
    fun joinMessage(args: Array<String>, startIndex: Int): String {
        // Joins the arguments from startIndex onward with single spaces and trims the ends. For
        // example, args ["msg","Bob","hi","there"] with startIndex 2 gives "hi there". A
        // startIndex equal to args.size yields an empty string, and a larger one makes copyOfRange
        // throw.
        return args.copyOfRange(startIndex, args.size).joinToString(" ").trim()
    }

    @JvmStatic
    fun deliverPrivateMessage(plugin: AxoChat, sender: Player, receiver: Player, message: String) {
        val messageComponent = MessageParser.parseChatMessage(plugin, sender, message)

        // The name placeholders are filled in the raw format before markup is parsed. %message% is
        // left for buildFormattedMessage to replace with a component.
        val senderFormat = plugin.languageManager.getMessage(sender, "messaging.format-send", "<gray>You -> %receiver%:</gray> <white>%message%</white>")!!
            .replace("%receiver%", receiver.name)
            .replace("%sender%", sender.name)

        val receiverFormat = plugin.languageManager.getMessage(receiver, "messaging.format-receive", "<gray>%sender% -> You:</gray> <white>%message%</white>")!!
            .replace("%sender%", sender.name)
            .replace("%receiver%", receiver.name)

        Text.send(sender, buildFormattedMessage(plugin, sender, senderFormat, messageComponent!!))
        Text.send(receiver, buildFormattedMessage(plugin, receiver, receiverFormat, messageComponent))

        // Reply targets are set in both directions so that either player can answer the other.
        plugin.chatManager.setReplyTarget(sender.uniqueId, receiver.uniqueId, receiver.name)
        plugin.chatManager.setReplyTarget(receiver.uniqueId, sender.uniqueId, sender.name)

        for (onlinePlayer in plugin.server.onlinePlayers) {
            // Spies see the exchange unless they are one of its two parties, who have already
            // received their own copies.
            if (plugin.chatManager.isSpying(onlinePlayer.uniqueId) && onlinePlayer != sender && onlinePlayer != receiver) {
                val spyFormat = plugin.languageManager.getMessage(onlinePlayer, "spy.format", "<gold>[SPY]</gold> <gray>%sender% -> %receiver%:</gray> <white>%message%</white>")!!
                    .replace("%sender%", sender.name)
                    .replace("%receiver%", receiver.name)
                Text.send(onlinePlayer, buildFormattedMessage(plugin, onlinePlayer!!, spyFormat, messageComponent))
            }
        }

        // Only the raw text goes to the network, not the parsed component. This happens only when
        // a network manager exists and reports itself active.
        plugin.networkManager?.takeIf { it.isNetworkActive() }?.broadcastSpy(sender.name, receiver.name, message)
    }

    @JvmStatic
    fun buildFormattedMessage(
        plugin: AxoChat,
        context: Player,
        format: String,
        messageComponent: Component
    ): Component {
        // A random token stands in for the message so that its text is not parsed as markup
        val messagePlaceholder = UUID.randomUUID().toString()
        // All three placeholder spellings map to the same token. replaceText later swaps every
        // literal occurrence of that token for the already-built message component.
        val finalFormat = format
            .replace("%message%", messagePlaceholder)
            .replace("<message>", messagePlaceholder)
            .replace("{message}", messagePlaceholder)

        return MessageParser.parse(plugin, context, finalFormat)
            .replaceText { it.matchLiteral(messagePlaceholder).replacement(messageComponent) }
    }

    @JvmStatic
    fun completeOnlinePlayerNames(plugin: AxoChat, prefix: String): List<String> {
        // Matching is a case-insensitive prefix test, but suggestions keep each player's real
        // capitalisation. An empty prefix matches every online player.
        val lowercasePrefix = prefix.lowercase(Locale.getDefault())
        val suggestions = ArrayList<String>()
        for (onlinePlayer in plugin.server.onlinePlayers) {
            if (onlinePlayer.name.lowercase(Locale.getDefault()).startsWith(lowercasePrefix)) {
                suggestions.add(onlinePlayer.name)
            }
        }
        return suggestions
    }
}
