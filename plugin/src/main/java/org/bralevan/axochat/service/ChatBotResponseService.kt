/*
 * Answers chat messages that contain configured keywords with a canned reply, sent to the same
 * player 20 ticks later. findReply scans the responses section of the chat bot config.
 * scheduleReplyIfMatched schedules the send through the scheduler adapter and tracks the task, so
 * stop can cancel replies that are still pending.
 */
package org.bralevan.axochat.service

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.utils.TaskWrapper
import org.bukkit.entity.Player

class ChatBotResponseService(
    private val plugin: AxoChat
) {
    // Replies scheduled and not yet run; stop() cancels them.
    private val pendingReplies: MutableSet<TaskWrapper> = ConcurrentHashMap.newKeySet()

    fun scheduleReplyIfMatched(player: Player?, message: String?): Boolean {
        if (player == null || message == null || message.isBlank()) {
            return false
        }

        val reply: String? = findReply(message)
        if (reply == null || reply.isBlank()) {
            return false
        }

        // The variable is declared before runLater so the callback can remove its own handle from
        // the pending set when it runs.
        var task: TaskWrapper? = null
        task = plugin.getSchedulerAdapter()
            .runLater(player, Runnable({
                task?.let(pendingReplies::remove)
                // The player may have left during the delay, in which case nothing is sent.
                if (player.isOnline()) {
                    Text.send(player, MessageParser.parse(plugin, player, reply))
                }
            }), 20L)
        pendingReplies.add(task)

        return true
    }

    fun stop() {
        pendingReplies.forEach { it.cancel() }
        pendingReplies.clear()
    }

    fun findReply(message: String): String? {
        val responses = plugin.getConfigManager().getChatBot().getConfigurationSection("responses")
        if (responses == null) {
            return null
        }

        val normalizedMessage: String = message.lowercase(Locale.ROOT)

        for (key in responses.getKeys(false)) {
            val keywords: MutableList<String> = plugin.getConfigManager().getChatBot().getStringList("responses." + key + ".keywords")

            for (keyword in keywords) {
                // Matching is a case-insensitive substring test, so the keyword "hi" matches "Hi
                // there" and also "this".
                if (normalizedMessage.contains(keyword.lowercase(Locale.ROOT))) {
                    val reply: String? = plugin.getConfigManager().getChatBot().getString("responses." + key + ".reply")
                    // The first key with a matching keyword decides the result. If its reply is
                    // blank, null is returned and later keys are not tried.
                    return if (reply != null && !reply.isBlank()) reply else null
                }
            }
        }

        return null
    }
}
