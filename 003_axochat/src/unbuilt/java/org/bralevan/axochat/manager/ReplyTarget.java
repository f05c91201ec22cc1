/*
 * Immutable record of whom a player last messaged, stamped with its creation time; the id may be
 * null when only the target's name is known.
 */
package org.bralevan.axochat.manager;

import java.util.UUID;

public class ReplyTarget {
    private final UUID targetId;
    private final String targetName;
    private final long timestamp;

    public ReplyTarget(UUID targetId, String targetName) {
        this.targetId = targetId;
        this.targetName = targetName;
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getTargetId() {
        return targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
