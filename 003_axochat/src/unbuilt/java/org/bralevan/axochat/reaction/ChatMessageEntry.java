/*
 * Holds one chat message's id, author, preview text and creation time. Every field is final.
 * createdAt holds epoch milliseconds, which the registry compares against its expiry cutoff.
 */
package org.bralevan.axochat.reaction;

import java.util.UUID;

public final class ChatMessageEntry {

    private final String id;
    private final UUID authorId;
    private final String preview;
    private final long createdAt;

    public ChatMessageEntry(final String id, final UUID authorId, final String preview, final long createdAt) {
        this.id = id;
        this.authorId = authorId;
        this.preview = preview;
        this.createdAt = createdAt;
    }

    public String getId() {
        return this.id;
    }

    public UUID getAuthorId() {
        return this.authorId;
    }

    public String getPreview() {
        return this.preview;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }
}
