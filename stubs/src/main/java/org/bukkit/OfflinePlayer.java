// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
}
