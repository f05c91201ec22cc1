package org.bralevan.axochat.network.pluginmessage

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.network.NetworkBridge
import org.bralevan.axochat.network.NetworkBridgeType
import org.bralevan.axochat.network.NetworkPacket
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * Implementación del NetworkBridge usando el canal de plugin messaging del proxy
 * (BungeeCord, o Velocity con el canal BungeeCord activo).
 *
 * Flujo:
 * 1. connect() → registra el canal "BungeeCord" de entrada y salida
 * 2. publish() → envía el JSON del paquete con el subcanal "Forward" a todos los servidores ("ALL"),
 *    bajo el subcanal propio [FORWARD_CHANNEL]
 * 3. El listener del canal recibe los mensajes de ese subcanal y los pasa al consumer
 * 4. disconnect() → anula el registro del canal
 *
 * No hay almacenamiento compartido: los objetivos de respuesta y los snapshots quedan locales.
 */
class PluginMessagingBridge(private val plugin: AxoChat) : NetworkBridge {

    private var packetConsumer: Consumer<NetworkPacket>? = null
    private val connected = AtomicBoolean(false)

    private val listener = PluginMessageListener { channel, _, message ->
        // Messages arriving before setPacketConsumer() are dropped, and so are other subchannels
        // and payloads fromJson() cannot parse.
        if (channel != PROXY_CHANNEL || packetConsumer == null) return@PluginMessageListener
        val packet = readForwarded(message) ?: return@PluginMessageListener
        packetConsumer?.accept(packet)
    }

    override fun connect() {
        val messenger = plugin.server.messenger
        messenger.registerOutgoingPluginChannel(plugin, PROXY_CHANNEL)
        messenger.registerIncomingPluginChannel(plugin, PROXY_CHANNEL, listener)
        connected.set(true)

        plugin.logger.info("[PluginMessaging] Conectado al canal '$FORWARD_CHANNEL' a través del proxy.")
    }

    override fun disconnect() {
        connected.set(false)

        val messenger = plugin.server.messenger
        messenger.unregisterIncomingPluginChannel(plugin, PROXY_CHANNEL, listener)
        messenger.unregisterOutgoingPluginChannel(plugin, PROXY_CHANNEL)

        plugin.logger.info("[PluginMessaging] Desconectado.")
    }

    override fun isConnected(): Boolean = connected.get()

    override fun publish(packet: NetworkPacket?) {
        if (!isConnected() || packet == null) return

        // A plugin message travels through a player's connection to the proxy, so with nobody
        // online on this server the packet cannot be sent and is dropped.
        val carrier = plugin.server.onlinePlayers.firstOrNull() ?: return
        try {
            carrier.sendPluginMessage(plugin, PROXY_CHANNEL, writeForward(packet.toJson()))
        } catch (e: Exception) {
            plugin.logger.warning("[PluginMessaging] Error al publicar paquete: ${e.message}")
        }
    }

    override fun setPacketConsumer(consumer: Consumer<NetworkPacket>?) {
        this.packetConsumer = consumer
    }

    override fun getType(): NetworkBridgeType = NetworkBridgeType.PLUGIN_MESSAGING

    private companion object {
        const val PROXY_CHANNEL = "BungeeCord"
        const val FORWARD_CHANNEL = "axochat:network"

        /**
         * Forward ALL message: "Forward", "ALL", subchannel, then the payload length as a short
         * and the UTF-8 JSON bytes.
         */
        fun writeForward(json: String): ByteArray {
            val payload = json.toByteArray(StandardCharsets.UTF_8)
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                out.writeUTF("Forward")
                out.writeUTF("ALL")
                out.writeUTF(FORWARD_CHANNEL)
                out.writeShort(payload.size)
                out.write(payload)
            }
            return bytes.toByteArray()
        }

        /**
         * The proxy delivers a forwarded message as the subchannel, the payload length as a short
         * and the payload. Null for other subchannels and malformed messages.
         */
        fun readForwarded(message: ByteArray): NetworkPacket? {
            return try {
                DataInputStream(ByteArrayInputStream(message)).use { input ->
                    if (input.readUTF() != FORWARD_CHANNEL) return null
                    val payload = ByteArray(input.readUnsignedShort())
                    input.readFully(payload)
                    NetworkPacket.fromJson(String(payload, StandardCharsets.UTF_8))
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
