/*
 * Handlers for the message, reply and ignore commands and their tab completion. Every handler
 * returns true on every path and reports problems through language messages. Message and reply
 * share one flow. First the target is resolved. If the target is offline and the network is
 * active, the sender sees a local echo and the text is broadcast as a private message and a spy
 * copy. If the target is offline and the network is inactive, the sender gets "not found". An
 * online target goes through the ignore check and then
 * PrivateMessageSupport.deliverPrivateMessage. Non-player senders are stopped by requirePlayer
 * before any other check.
 */
package org.bralevan.axochat.feature.messaging.privatemessage

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.command.PrivateMessageSupport
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object PrivateMessagingCommandService {
    @JvmStatic
    fun message(plugin: AxoChat, sender: CommandSender, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        if (!player.hasPermission("axochat.msg")) {
            PrivateMessageSupport.sendNoPermission(player, plugin)
            return true
        }

        // A target name plus at least one word of message is required.
        if (args.size < 2) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "commands.msg.usage")!!.replace("%label%", label))
            return true
        }

        val targetName = args[0]
        val onlineTarget = plugin.server.getPlayer(targetName)
        val message = PrivateMessageSupport.joinMessage(args, 1)

        // The ignore check below runs only for targets online on this server. The network path
        // sends without it.
        if (onlineTarget == null) {
            val networkManager = plugin.networkManager
            if (networkManager?.isNetworkActive() == true) {
                val formattedMessage = sendRemoteMessage(plugin, player, targetName, message)
                // The same serialized message body goes to both broadcasts.
                networkManager.broadcastPrivateMessage(player, targetName, formattedMessage)
                networkManager.broadcastSpy(player.name, targetName, formattedMessage)
                return true
            }

            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }

        if (PrivateMessageSupport.hasIgnoreConflict(plugin, player, onlineTarget)) {
            return true
        }

        PrivateMessageSupport.deliverPrivateMessage(plugin, player, onlineTarget, message)
        return true
    }

    @JvmStatic
    fun completeMessage(plugin: AxoChat, args: Array<String>): List<String> {
        return if (args.size == 1) PrivateMessageSupport.completeOnlinePlayerNames(plugin, args[0]) else emptyList()
    }

    @JvmStatic
    fun reply(plugin: AxoChat, sender: CommandSender, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        if (!player.hasPermission("axochat.reply")) {
            PrivateMessageSupport.sendNoPermission(player, plugin)
            return true
        }

        if (args.isEmpty()) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "commands.reply.usage")!!.replace("%label%", label))
            return true
        }

        val networkManager = plugin.networkManager
        // With an active network, the reply target comes from the network manager. Otherwise it
        // comes from the local chat manager. Either result is read only through targetId and
        // targetName.
        val replyTarget = if (networkManager?.isNetworkActive() == true) {
            networkManager.resolveReplyTarget(player.uniqueId)
        } else {
            plugin.chatManager.getReplyTargetInfo(player.uniqueId)
        }

        if (replyTarget == null) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "messaging.no-reply")!!)
            return true
        }

        // Lookup is by UUID first and then by exact name. The result is null if both fields are
        // null or neither matches an online player.
        val onlineTarget = replyTarget.targetId?.let(plugin.server::getPlayer)
            ?: replyTarget.targetName?.let(plugin.server::getPlayerExact)
        // Reply takes no name argument, so every argument belongs to the message.
        val message = PrivateMessageSupport.joinMessage(args, 0)

        if (onlineTarget == null) {
            // Forwarding over the network needs a known target name, and an ID alone is not
            // enough.
            if (networkManager?.isNetworkActive() == true && replyTarget.targetName != null) {
                val formattedMessage = sendRemoteMessage(plugin, player, replyTarget.targetName, message)
                networkManager.broadcastPrivateMessage(player, replyTarget.targetName, formattedMessage)
                networkManager.broadcastSpy(player.name, replyTarget.targetName, formattedMessage)
                return true
            }

            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }

        if (PrivateMessageSupport.hasIgnoreConflict(plugin, player, onlineTarget)) {
            return true
        }

        PrivateMessageSupport.deliverPrivateMessage(plugin, player, onlineTarget, message)
        return true
    }

    @JvmStatic
    fun completeReply(): List<String> {
        // Reply has no target argument to complete.
        return emptyList()
    }

    @JvmStatic
    fun ignore(plugin: AxoChat, sender: CommandSender, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true
        if (!player.hasPermission("axochat.ignore")) {
            PrivateMessageSupport.sendNoPermission(player, plugin)
            return true
        }

        if (args.isEmpty()) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "commands.ignore.usage")!!)
            return true
        }

        // Only players currently online here can be ignored or unignored.
        val target = plugin.server.getPlayer(args[0])
        if (target == null) {
            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }
        if (target == player) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "commands.ignore.self")!!)
            return true
        }

        // toggleIgnore returns the new state, where true means the player is now ignoring the
        // target. That state picks which confirmation key is sent.
        val isNowIgnoring = plugin.chatManager.toggleIgnore(player.uniqueId, target.uniqueId)
        val key = if (isNowIgnoring) {
            "commands.ignore.success"
        } else {
            "commands.ignore.unignore-success"
        }

        sendMiniMessage(player, plugin.languageManager.getMessage(player, key)!!.replace("%player%", target.name))
        return true
    }

    /**
     * Returns the sender as a Player, or null after sending it the "player-only" message.
     */
    private fun requirePlayer(plugin: AxoChat, sender: CommandSender): Player? {
        if (sender is Player) {
            return sender
        }

        Text.send(sender, plugin.languageManager.getMessage(sender, "player-only")!!)
        return null
    }

    private fun sendMiniMessage(player: Player, message: String) {
        Text.send(player, Text.parse(message))
    }

    /**
     * Shows the sender their localized "You -> target" echo and returns only the parsed message
     * body serialized to MiniMessage, not the framed text.
     */
    private fun sendRemoteMessage(plugin: AxoChat, sender: Player, targetName: String, message: String): String {
        val senderFormat = plugin.languageManager.getMessage(
            sender,
            "messaging.format-send",
            "<gray>You -> %receiver%:</gray> <white>%message%</white>"
        )!!.replace("%receiver%", targetName).replace("%sender%", sender.name)
        val messageComponent = MessageParser.parseChatMessage(plugin, sender, message)
        Text.send(sender, PrivateMessageSupport.buildFormattedMessage(plugin, sender, senderFormat, messageComponent))
        return MiniMessage.miniMessage().serialize(messageComponent)
    }
}
