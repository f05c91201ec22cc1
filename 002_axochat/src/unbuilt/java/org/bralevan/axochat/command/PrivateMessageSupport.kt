/*
 * Helpers shared by the private-message commands: stock error replies, a two-way ignore check,
 * argument joining, message delivery and name completion. deliverPrivateMessage parses the chat
 * text once into a component. It then builds a separately localized frame for the sender, the
 * receiver and each spying player, and makes each player the other's reply target. When a network
 * manager is active, it also forwards a MiniMessage-serialized copy to the network spy channel.
 * Every frame goes through buildFormattedMessage, so the parsed message is spliced in without
 * being parsed again.
 */
package org.bralevan.axochat.command

import java.util.Locale
import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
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
        // Joins the arguments from startIndex onward, e.g. ["Steve","hi","there"] with 1 gives "hi
        // there". A startIndex equal to args.size gives "", and a larger one makes copyOfRange
        // throw.
        return args.copyOfRange(startIndex, args.size).joinToString(" ").trim()
    }

    @JvmStatic
    fun deliverPrivateMessage(plugin: AxoChat, sender: Player, receiver: Player, message: String) {
        val messageComponent = MessageParser.parseChatMessage(plugin, sender, message)

        var senderFormat = plugin.languageManager.getMessage(
                sender,
                "messaging.format-send",
                "<gray>You -> %receiver%:</gray> <white>%message%</white>"
        )!!
        // Only the name tokens are filled here, and %message% is left in place for
        // buildFormattedMessage to swap in.
        senderFormat = senderFormat.replace("%receiver%", receiver.name)
        senderFormat = senderFormat.replace("%sender%", sender.name)

        var receiverFormat = plugin.languageManager.getMessage(
                receiver,
                "messaging.format-receive",
                "<gray>%sender% -> You:</gray> <white>%message%</white>"
        )!!
        receiverFormat = receiverFormat.replace("%sender%", sender.name)
        receiverFormat = receiverFormat.replace("%receiver%", receiver.name)

        Text.send(sender, buildFormattedMessage(plugin, sender, senderFormat, messageComponent))
        Text.send(receiver, buildFormattedMessage(plugin, receiver, receiverFormat, messageComponent))

        // Both directions are recorded so either player can reply to the other next.
        plugin.chatManager.setReplyTarget(sender.uniqueId, receiver.uniqueId, receiver.name)
        plugin.chatManager.setReplyTarget(receiver.uniqueId, sender.uniqueId, sender.name)

        for (onlinePlayer in plugin.server.onlinePlayers) {
            // The sender and receiver already got their own copy, so only third-party spies
            // receive a spy copy.
            if (!plugin.chatManager.isSpying(onlinePlayer.uniqueId) || onlinePlayer == sender || onlinePlayer == receiver) {
                continue
            }

            var spyFormat = plugin.languageManager.getMessage(
                    onlinePlayer,
                    "spy.format",
                    "<gold>[SPY]</gold> <gray>%sender% -> %receiver%:</gray> <white>%message%</white>"
            )!!
            spyFormat = spyFormat.replace("%sender%", sender.name)
            spyFormat = spyFormat.replace("%receiver%", receiver.name)
            Text.send(onlinePlayer, buildFormattedMessage(plugin, onlinePlayer, spyFormat, messageComponent))
        }

        val networkManager = plugin.networkManager
        // Comparing with true treats a null network manager the same as an inactive one.
        if (networkManager?.isNetworkActive() == true) {
            networkManager.broadcastSpy(
                    sender.name,
                    receiver.name,
                    MiniMessage.miniMessage().serialize(messageComponent)
            )
        }
    }

    @JvmStatic
    fun buildFormattedMessage(plugin: AxoChat, context: Player, format: String, messageComponent: Component): Component {
        // The message token is swapped for a random placeholder so the already parsed
        // message component is inserted as-is rather than parsed again with the format.
        val messagePlaceholder = UUID.randomUUID().toString()
        val finalFormat = format
                .replace("%message%", messagePlaceholder)
                .replace("<message>", messagePlaceholder)
                .replace("{message}", messagePlaceholder)

        // The format is parsed with the viewer as context, and then the placeholder text is
        // replaced by the message component. A format with none of the three message tokens shows
        // no message text.
        return MessageParser.parse(plugin, context, finalFormat)
                .replaceText { builder ->
                    builder.matchLiteral(messagePlaceholder).replacement(messageComponent)
                }
    }

    @JvmStatic
    fun completeOnlinePlayerNames(plugin: AxoChat, prefix: String): List<String> {
        // Matching ignores case, and suggestions keep the player's real capitalization. An empty
        // prefix matches every online player.
        val lowerPrefix = prefix.lowercase(Locale.getDefault())
        val suggestions = ArrayList<String>()
        for (onlinePlayer in plugin.server.onlinePlayers) {
            if (onlinePlayer.name.lowercase(Locale.getDefault()).startsWith(lowerPrefix)) {
                suggestions.add(onlinePlayer.name)
            }
        }
        return suggestions
    }
}
