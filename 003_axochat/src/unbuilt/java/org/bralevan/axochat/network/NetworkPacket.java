/*
 * Holds one message exchanged between servers: its type, origin server, sender, optional target,
 * text and optional format, stamped with the creation time. toJson and fromJson convert it with
 * Gson for the bridges to send and receive.
 */
package org.bralevan.axochat.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.UUID;

public class NetworkPacket {
    private static final Gson GSON = new GsonBuilder().create();

    private final PacketType type;
    private final String originServer;
    private final UUID senderUniqueId;
    private final String senderName;
    private final String targetPlayerName;
    private final String message;
    private final String format;
    private final long timestamp;

    public NetworkPacket(PacketType type, String originServer, UUID senderUniqueId, String senderName, String targetPlayerName, String message, String format) {
        this.type = type;
        this.originServer = originServer;
        this.senderUniqueId = senderUniqueId;
        this.senderName = senderName;
        this.targetPlayerName = targetPlayerName;
        this.message = message;
        this.format = format;
        // The timestamp records creation on the sending server; a packet read by fromJson keeps
        // the value from the JSON instead.
        this.timestamp = System.currentTimeMillis();
    }

    public PacketType getType() {
        return type;
    }

    public String getOriginServer() {
        return originServer;
    }

    public UUID getSenderUniqueId() {
        return senderUniqueId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getTargetPlayerName() {
        return targetPlayerName;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        return format;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String toJson() {
        // Gson writes every field, including null ones left out and the enum type written as its
        // constant name.
        return GSON.toJson(this);
    }

    /**
     * Malformed JSON gives null rather than an exception; NetworkManager's handler drops null
     * packets. Fields missing from the JSON stay null, or 0 for the timestamp.
     */
    public static NetworkPacket fromJson(String json) {
        try {
            return GSON.fromJson(json, NetworkPacket.class);
        } catch (Exception e) {
            return null;
        }
    }
}
