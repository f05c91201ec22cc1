/*
 * Sends a finished chat component to recipients and, when a message id is given, records through
 * the reaction service that each player recipient has seen it. deliver applies the recipient
 * filter for the sender, while deliverToViewers sends to the viewers as given. On Folia, each
 * player's send runs in a task scheduled for that player through the scheduler adapter, and the
 * filter and the online check run inside that task. On other servers, the filter trims a copied
 * set and the sends then happen on the calling thread. Non-player recipients are always sent to
 * directly.
 */
package org.bralevan.axochat.feature.chat.delivery

import net.kyori.adventure.text.Component

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.feature.chat.component.reaction.ChatReactionService
import org.bralevan.axochat.feature.chat.radius.ChatRecipientFilter
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

class ChatDeliveryService(
    private val reactionService: ChatReactionService,
    private val plugin: AxoChat
) {
    private val recipientFilter = ChatRecipientFilter(plugin)

    fun deliver(
        sender: Player,
        originalViewers: Collection<CommandSender>,
        message: Component,
        messageId: String?
    ) {
        // Copying into a LinkedHashSet drops duplicates, keeps their order and gives the filter a
        // set it can change without touching the caller's collection.
        val recipients = LinkedHashSet(originalViewers)
        if (plugin.schedulerAdapter.isFolia) {
            // The predicate is built once for the sender and then tested per player inside that
            // player's scheduled task, rather than by trimming the set up front.
            val accepts = recipientFilter.createPredicate(sender)
            for (recipient in recipients) {
                deliverOnRecipientRegion(recipient, message, messageId, accepts)
            }
            return
        }

        // The filter works on the copied set in place, and whatever it leaves is what gets sent.
        recipientFilter.filter(sender, recipients)
        send(recipients, message, messageId)
    }

    fun deliverToViewers(
        viewers: Collection<CommandSender>,
        message: Component,
        messageId: String?
    ) {
        send(viewers, message, messageId)
    }

    private fun send(recipients: Iterable<CommandSender>, message: Component, messageId: String?) {
        for (recipient in recipients) {
            if (plugin.schedulerAdapter.isFolia) {
                // Without filtering, the accept-all predicate leaves only the online check inside
                // the task.
                deliverOnRecipientRegion(recipient, message, messageId) { true }
            } else {
                sendOne(recipient, message, messageId)
            }
        }
    }

    private fun deliverOnRecipientRegion(
        recipient: CommandSender,
        message: Component,
        messageId: String?,
        accepts: (Player) -> Boolean
    ) {
        if (recipient is Player) {
            plugin.schedulerAdapter.runAt(recipient) {
                // The player may have left between scheduling and running, so offline players are
                // skipped.
                if (recipient.isOnline && accepts(recipient)) {
                    sendOne(recipient, message, messageId)
                }
            }
        } else {
            sendOne(recipient, message, messageId)
        }
    }

    private fun sendOne(recipient: CommandSender, message: Component, messageId: String?) {
        Text.send(recipient, message)
        // The last-seen id is recorded only after the send and only for players, never for the
        // console or other senders.
        if (messageId != null && recipient is Player) {
            reactionService.rememberLastSeen(recipient, messageId)
        }
    }
}
