/*
 * Kinds of network packet, each routed to its own handler and sync flag.
 */
package org.bralevan.axochat.network;

public enum PacketType {
    CHAT,
    STAFF_CHAT,
    PRIVATE_MESSAGE,
    SPY,
    COMMAND_SPY,
    BROADCAST
}
