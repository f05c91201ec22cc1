/*
 * Keeps recent chat messages under short ids, plus, for each viewer, the id of the last message
 * they saw. Both maps are concurrent and may be touched from several threads. Expiry happens
 * lazily: register, get and getLastSeen each prune old entries first, so callers never need a
 * separate cleanup step.
 */
package org.bralevan.axochat.reaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bralevan.axochat.AxoChat;

public final class ChatMessageRegistry {

    private final AxoChat plugin;
    private final AtomicLong sequence = new AtomicLong();
    private final Map<String, ChatMessageEntry> messages = new ConcurrentHashMap<>();
    private final Map<UUID, String> lastSeenMessage = new ConcurrentHashMap<>();

    public ChatMessageRegistry(final AxoChat plugin) {
        this.plugin = plugin;
    }

    public String register(final UUID authorId, final String preview) {
        cleanupExpired();
        // Short base-36 id derived from a running counter
        final String id = Long.toString(this.sequence.incrementAndGet(), 36);
        // A null preview is stored as "", so getPreview never returns null.
        this.messages.put(id, new ChatMessageEntry(id, authorId, preview == null ? "" : preview, System.currentTimeMillis()));
        return id;
    }

    public ChatMessageEntry get(final String id) {
        cleanupExpired();
        return this.messages.get(id);
    }

    public void rememberLastSeen(final UUID viewerId, final String messageId) {
        // The message id is not checked here; getLastSeen discards ids whose message is gone.
        this.lastSeenMessage.put(viewerId, messageId);
    }

    public String getLastSeen(final UUID viewerId) {
        cleanupExpired();
        final String messageId = this.lastSeenMessage.get(viewerId);
        if (messageId == null || !this.messages.containsKey(messageId)) {
            return null;
        }
        return messageId;
    }

    public void cleanupExpired() {
        // The configured seconds are floored at 10 and default to 180, giving 180000 ms. A message
        // created at t is removed once the clock passes t + 180000.
        final long expirationMillis = Math.max(10L, this.plugin.getConfigManager().getConfig().getLong("chat-reactions.message-cache-seconds", 180L)) * 1000L;
        final long cutoff = System.currentTimeMillis() - expirationMillis;
        this.messages.entrySet().removeIf(entry -> entry.getValue().getCreatedAt() < cutoff);
        // Drop last-seen pointers whose message has expired
        this.lastSeenMessage.entrySet().removeIf(entry -> !this.messages.containsKey(entry.getValue()));
    }

    /**
     * The sequence is not reset, so ids issued after a clear keep counting up and do not reuse old
     * ones.
     */
    public void clear() {
        this.messages.clear();
        this.lastSeenMessage.clear();
    }

    /**
     * Neither count triggers cleanup, so expired entries may still be included.
     */
    public int getMessageCount() {
        return this.messages.size();
    }

    public int getLastSeenCount() {
        return this.lastSeenMessage.size();
    }
}
