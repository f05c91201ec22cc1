/*
 * Exposes NetworkPacket fields as module-internal top-level functions, compiled into the JVM class
 * NetworkServiceKt so Java callers can reach them as static methods.
 */
@file:JvmName("NetworkServiceKt")

package org.bralevan.axochat.network

import java.util.UUID

/**
 * Every getter returns the field as is with a nullable type, so callers must handle null.
 */
internal fun getType(packet: NetworkPacket): PacketType? = packet.type
internal fun getOriginServer(packet: NetworkPacket): String? = packet.originServer
internal fun getSenderUniqueId(packet: NetworkPacket): UUID? = packet.senderUniqueId
internal fun getSenderName(packet: NetworkPacket): String? = packet.senderName
internal fun getTargetPlayerName(packet: NetworkPacket): String? = packet.targetPlayerName
internal fun getMessage(packet: NetworkPacket): String? = packet.message
internal fun getFormat(packet: NetworkPacket): String? = packet.format
