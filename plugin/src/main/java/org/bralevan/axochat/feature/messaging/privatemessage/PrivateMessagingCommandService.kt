/*
 * Implements the message, reply and ignore commands as static entry points, each checking in turn
 * that the sender is a player, has the permission and gave enough arguments. A player on this
 * server receives the text through PrivateMessageSupport, after an ignore-conflict check. When the
 * receiver is not found here and the network manager is active, the sender sees a local echo, and
 * the network is asked to deliver the message and notify spies. Reply takes its receiver from the
 * network's tracked target when the network is active, otherwise from the chat manager. Ignore
 * toggles a per-player ignore relation and reports which way it flipped.
 */
package org.bralevan.axochat.feature.messaging.privatemessage

import java.util.UUID

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.command.PrivateMessageSupport
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.manager.ReplyTarget
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object PrivateMessagingCommandService {
    private val miniMessage = MiniMessage.miniMessage()

    @JvmStatic
    fun message(plugin: AxoChat, sender: CommandSender, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true

        if (!player.hasPermission("axochat.msg")) {
            PrivateMessageSupport.sendNoPermission(player, plugin)
            return true
        }

        // A target name plus at least one word is required; for example, a lone name has size 1
        // and gets the usage text with %label% set to the alias typed.
        if (args.size < 2) {
            sendMiniMessage(
                player,
                plugin.languageManager.getMessage(player, "commands.msg.usage")!!.replace("%label%", label)
            )
            return true
        }

        val targetName = args[0]
        val target = plugin.server.getPlayer(targetName)
        // The text is joined before resolving the target, so the local and network paths send the
        // same words.
        val message = PrivateMessageSupport.joinMessage(args, 1)

        if (target == null) {
            // Target is not on this server; hand the message to the network if it is active.
            val networkManager = plugin.networkManager
            if (networkManager != null && networkManager.isNetworkActive) {
                // No local receiver exists to echo the send format, so the sender's copy is built
                // here before handing off to the network.
                sendRemoteMessage(plugin, player, targetName, message)
                networkManager.broadcastPrivateMessage(player, targetName, message)
                networkManager.broadcastSpy(player.name, targetName, message)
                return true
            }

            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }

        // When a conflict is reported, nothing further is sent from this method.
        if (PrivateMessageSupport.hasIgnoreConflict(plugin, player, target)) {
            return true
        }

        PrivateMessageSupport.deliverPrivateMessage(plugin, player, target, message)
        return true
    }

    @JvmStatic
    fun completeMessage(plugin: AxoChat, args: Array<String>): List<String> {
        // Only the first argument, the receiver, gets suggestions; the message words do not.
        return if (args.size == 1) {
            PrivateMessageSupport.completeOnlinePlayerNames(plugin, args[0])
        } else {
            emptyList()
        }
    }

    @JvmStatic
    fun reply(plugin: AxoChat, sender: CommandSender, label: String, args: Array<String>): Boolean {
        val player = requirePlayer(plugin, sender) ?: return true

        if (!player.hasPermission("axochat.reply")) {
            PrivateMessageSupport.sendNoPermission(player, plugin)
            return true
        }

        // Unlike message, reply needs only text, and every argument from index 0 becomes the
        // message.
        if (args.isEmpty()) {
            sendMiniMessage(
                player,
                plugin.languageManager.getMessage(player, "commands.reply.usage")!!.replace("%label%", label)
            )
            return true
        }

        val networkManager = plugin.networkManager
        // With an active network the reply target is tracked across servers.
        val replyTarget: ReplyTarget? = if (networkManager != null && networkManager.isNetworkActive) {
            networkManager.resolveReplyTarget(player.uniqueId)
        } else {
            plugin.chatManager.getReplyTargetInfo(player.uniqueId)
        }
        if (replyTarget == null) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "messaging.no-reply")!!)
            return true
        }

        val receiverId: UUID? = replyTarget.targetId
        val receiverName: String? = replyTarget.targetName
        // The stored UUID is tried first, and the exact name only when no online player matches
        // the id or none is stored.
        val target = receiverId?.let(plugin.server::getPlayer)
            ?: receiverName?.let(plugin.server::getPlayerExact)
        val message = PrivateMessageSupport.joinMessage(args, 0)

        if (target == null) {
            // The network calls address players by name, so a target known only by id falls
            // through to player not found.
            if (networkManager != null && networkManager.isNetworkActive && receiverName != null) {
                sendRemoteMessage(plugin, player, receiverName, message)
                networkManager.broadcastPrivateMessage(player, receiverName, message)
                networkManager.broadcastSpy(player.name, receiverName, message)
                return true
            }

            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }

        if (PrivateMessageSupport.hasIgnoreConflict(plugin, player, target)) {
            return true
        }

        PrivateMessageSupport.deliverPrivateMessage(plugin, player, target, message)
        return true
    }

    @JvmStatic
    fun completeReply(): List<String> = emptyList()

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

        val target = plugin.server.getPlayer(args[0])
        if (target == null) {
            PrivateMessageSupport.sendPlayerNotFound(player, plugin)
            return true
        }

        // Ignoring oneself is refused before the toggle is reached.
        if (target == player) {
            sendMiniMessage(player, plugin.languageManager.getMessage(player, "commands.ignore.self")!!)
            return true
        }

        // toggleIgnore returns the new state: true selects the ignore success text, false the
        // unignore text, and either fills %player% with the target's name.
        val ignoring = plugin.chatManager.toggleIgnore(player.uniqueId, target.uniqueId)
        val messagePath = if (ignoring) "commands.ignore.success" else "commands.ignore.unignore-success"
        sendMiniMessage(
            player,
            plugin.languageManager.getMessage(player, messagePath)!!.replace("%player%", target.name)
        )
        return true
    }

    /**
     * Returns null after telling a non-player the command is player-only, so each caller simply
     * returns true.
     */
    private fun requirePlayer(plugin: AxoChat, sender: CommandSender): Player? {
        if (sender is Player) return sender

        Text.send(sender, plugin.languageManager.getMessage(sender, "player-only")!!)
        return null
    }

    private fun sendMiniMessage(player: Player, message: String) {
        Text.send(player, miniMessage.deserialize(message))
    }

    private fun sendRemoteMessage(plugin: AxoChat, sender: Player, targetName: String, message: String) {
        // A built-in gray and white format is used when the language has no entry. Only %receiver%
        // and %sender% are filled here, and the parsed text is passed separately to
        // buildFormattedMessage.
        val formatSend = plugin.languageManager
            .getMessage(sender, "messaging.format-send", "<gray>You -> %receiver%:</gray> <white>%message%</white>")!!
            .replace("%receiver%", targetName)
            .replace("%sender%", sender.name)

        // The message is parsed in the sender's context, and the !! makes a null parse result
        // throw before anything is sent.
        val parsedMessage = MessageParser.parseChatMessage(plugin, sender, message)
        Text.send(
            sender,
            PrivateMessageSupport.buildFormattedMessage(plugin, sender, formatSend, parsedMessage!!)
        )
    }
}
