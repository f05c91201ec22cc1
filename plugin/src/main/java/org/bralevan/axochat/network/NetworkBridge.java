/*
 * Transport contract used by NetworkManager: it sets a consumer, connects, then publishes and
 * receives packets. Reply-target and snapshot storage are optional, since the defaults store
 * nothing and return null.
 */
package org.bralevan.axochat.network;

import java.util.UUID;
import java.util.function.Consumer;

public interface NetworkBridge {
    void connect() throws Exception;
    void disconnect();
    boolean isConnected();
    void publish(NetworkPacket packet);
    /**
     * NetworkManager calls this before connect() so incoming packets have a handler from the
     * start.
     */
    void setPacketConsumer(Consumer<NetworkPacket> consumer);
    NetworkBridgeType getType();

    default void saveReplyTarget(UUID playerId, String targetData) {}
    default String getReplyTarget(UUID playerId) { return null; }

    default void saveSnapshot(String id, String snapshotData, int ttlSeconds) {}
    default String getSnapshot(String id) { return null; }
}
