package org.bralevan.axochat.network

import java.util.function.Consumer

/**
 * Puente de red inactivo: se usa con multi-server desactivado o cuando falla la conexión.
 *
 * Nunca está conectado, no envía nada y no recibe paquetes.
 */
class NoOpNetworkBridge : NetworkBridge {

    override fun connect() {}

    override fun disconnect() {}

    override fun isConnected(): Boolean = false

    override fun publish(packet: NetworkPacket?) {}

    override fun setPacketConsumer(consumer: Consumer<NetworkPacket>?) {}

    override fun getType(): NetworkBridgeType = NetworkBridgeType.STANDALONE
}
