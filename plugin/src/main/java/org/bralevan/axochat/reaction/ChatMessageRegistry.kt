/*
 * Keeps recent chat messages under short sequential ids and records, for each viewer, the id of
 * the last message they saw. register, get and getLastSeen first purge entries older than the
 * configured cache time. The purge then drops last-seen pointers whose message is gone, so
 * getLastSeen only returns ids that get can still resolve.
 */
package org.bralevan.axochat.reaction

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.bralevan.axochat.AxoChat

class ChatMessageRegistry(
    private val plugin: AxoChat
) {
    private val sequence = AtomicLong()
    private val messages = ConcurrentHashMap<String, ChatMessageEntry>()
    private val lastSeenMessage = ConcurrentHashMap<UUID, String>()

    fun register(authorId: UUID?, preview: String?): String {
        cleanupExpired()
        // Ids are the counter written in base 36, so the 36th message gets "10". clear does not
        // reset the counter.
        val id = java.lang.Long.toString(sequence.incrementAndGet(), 36)
        messages.put(id, ChatMessageEntry(id, authorId, preview ?: "", System.currentTimeMillis()))
        return id
    }

    operator fun get(id: String?): ChatMessageEntry? {
        cleanupExpired()
        return messages.get(id!!)
    }

    fun rememberLastSeen(viewerId: UUID?, messageId: String?) {
        lastSeenMessage.put(viewerId!!, messageId!!)
    }

    fun getLastSeen(viewerId: UUID?): String? {
        cleanupExpired()
        val messageId: String? = lastSeenMessage.get(viewerId!!)
        return if (messageId != null && messages.containsKey(messageId)) messageId else null
    }

    fun cleanupExpired() {
        // The cache time is at least 10 seconds and defaults to 180. With 180, entries created
        // more than 180000 ms ago are removed.
        val seconds: Long = Math.max(10, plugin.getConfigManager().getConfig().getLong("chat-reactions.message-cache-seconds", 180L))
        val expirationMillis: Long = seconds * 1000L
        val cutoff: Long = System.currentTimeMillis() - expirationMillis

        messages.entries.removeIf({ entry -> entry.value.createdAt < cutoff })
        // This runs after the message purge so that pointers to messages that just expired are
        // removed too.
        lastSeenMessage.entries.removeIf({ entry -> !messages.containsKey(entry.value) })
    }

    fun clear() {
        messages.clear()
        lastSeenMessage.clear()
    }

    fun getMessageCount(): Int {
        return messages.size
    }

    fun getLastSeenCount(): Int {
        return lastSeenMessage.size
    }
}
