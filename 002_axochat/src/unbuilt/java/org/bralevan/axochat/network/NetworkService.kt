/*
 * Chooses a network bridge from the multi-server config, publishes local chat, staff chat, private
 * message, spy and announcement events as NetworkPacket objects, and renders packets from other
 * servers for local players. init must run first: it sets serverName, serverFormat and bridge, and
 * it hooks the bridge's packet consumer to dispatchIncomingPacket. That method passes the work to
 * handleIncomingPacket on a suitable thread, and per-player delivery then goes through
 * runForPlayer. Each broadcast method checks isNetworkActive and a multi-server.sync.* flag, and
 * most also check isPacketEnabled. Reply targets are kept both in chatManager and on the bridge as
 * "id:name" strings.
 */
package org.bralevan.axochat.network

import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.message.MessageParserCore
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.manager.ReplyTarget
import org.bralevan.axochat.network.pluginmessage.PluginMessagingBridge
import org.bralevan.axochat.network.redis.RedisNetworkBridge
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class NetworkService(private val plugin: AxoChat) {

    /**
     * Null until init runs. shutdown and a failed connect put a NoOpNetworkBridge here instead of
     * null, so later publish and reply-target calls still reach a bridge object.
     */
    private var bridge: NetworkBridge? = null
    /**
     * Stamped as originServer on every outgoing packet and compared with incoming packets to drop
     * this server's own echoes. init assigns it before the packet consumer is registered.
     */
    private var serverName: String? = null
    /**
     * Its %server% is replaced by each incoming packet's origin server, and the result is prefixed
     * to every rendered remote message.
     */
    private var serverFormat: String? = null

    /**
     * With multi-server disabled it installs a no-op bridge and stops. Otherwise "AUTO" and any
     * name that is not a NetworkBridgeType both fall back to ProxyAutoDetector.
     */
    fun init() {
        val config = plugin.configManager.config
        val enabled = config.getBoolean("multi-server.enabled", false)
        serverName = config.getString("multi-server.server-name", "survival")
        serverFormat = config.getString("multi-server.server-format", "<dark_gray>[<aqua>%server%</aqua>]</dark_gray> ")

        if (!enabled) {
            bridge = NoOpNetworkBridge()
            return
        }

        // Uppercased so that, for example, "redis" matches NetworkBridgeType.REDIS.
        val methodRaw = config.getString("multi-server.method", "AUTO")!!.uppercase()
        val type = if (methodRaw == "AUTO") {
            ProxyAutoDetector.detect(plugin)
        } else {
            try {
                NetworkBridgeType.valueOf(methodRaw)
            } catch (_: Exception) {
                ProxyAutoDetector.detect(plugin)
            }
        }

        // Any other detected type, including a failed detection, gets a bridge that does nothing.
        val selectedBridge = when (type) {
            NetworkBridgeType.PLUGIN_MESSAGING -> PluginMessagingBridge(plugin)
            NetworkBridgeType.REDIS -> RedisNetworkBridge(plugin)
            else -> NoOpNetworkBridge()
        }

        bridge = selectedBridge

        try {
            // The consumer is set before connect, so packets that arrive right after connecting
            // are already handled.
            selectedBridge.setPacketConsumer { packet ->
                dispatchIncomingPacket(packet)
            }
            selectedBridge.connect()
        } catch (e: Exception) {
            plugin.logger.warning("[MultiServer] No se pudo conectar el puente de red ($type): ${e.message}")
            // If setup or connect throws, the warning is logged and the service keeps running with
            // a no-op bridge.
            bridge = NoOpNetworkBridge()
        }
    }

    /**
     * Does nothing if init never ran. Otherwise it disconnects and leaves a no-op bridge in place.
     */
    fun shutdown() {
        bridge?.let {
            it.disconnect()
            bridge = NoOpNetworkBridge()
        }
    }

    /**
     * The config is read on every call, so turning off multi-server.enabled on a reload stops all
     * sends, even while the bridge stays connected.
     */
    fun isNetworkActive(): Boolean {
        return plugin.configManager.config.getBoolean("multi-server.enabled", false) &&
               bridge?.isConnected() == true
    }

    /**
     * Null types are never enabled. CHAT is enabled whenever multi-server is on. Every other type
     * maps to a module id, and a missing moduleManager counts as disabled.
     */
    private fun isPacketEnabled(type: PacketType?): Boolean {
        if (!plugin.configManager.config.getBoolean("multi-server.enabled", false)) return false
        
        val moduleId = when (type) {
            null -> return false
            PacketType.CHAT -> return true // Chat global siempre activo si multi-server lo está
            PacketType.STAFF_CHAT -> "staff-chat"
            PacketType.PRIVATE_MESSAGE -> "private-messages"
            PacketType.SPY -> "spy"
            PacketType.COMMAND_SPY -> "command-spy"
            PacketType.BROADCAST -> "broadcast"
        }
        
        return plugin.moduleManager?.isModuleEnabled(moduleId) ?: false
    }

    fun getServerName(): String? = serverName

    // --- Métodos de envío (Local -> Red) ---

    fun broadcastChat(sender: Player?, message: String?, format: String?) {
        // Only the global-chat sync flag is checked here, because isPacketEnabled always passes
        // CHAT once the network is active.
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.global-chat", true)) return
        bridge?.publish(NetworkPacket(
            PacketType.CHAT,
            serverName,
            sender!!.uniqueId,
            sender.name,
            null,
            message,
            format?.let { MessageParserCore.resolvePlayerHeads(it, sender.uniqueId) }
        ))
    }

    /**
     * A null sender is sent as "Consola" with no id, so receivers cannot tie the message to a
     * player.
     */
    fun broadcastStaffChat(sender: Player?, message: String?) {
        val senderName = sender?.name ?: "Consola"
        val senderId = sender?.uniqueId
        broadcastStaffChat(senderName, senderId, message)
    }

    fun broadcastStaffChat(senderName: String?, message: String?) {
        broadcastStaffChat(senderName, null, message)
    }

    fun broadcastStaffChat(senderName: String?, senderUniqueId: UUID?, message: String?) {
        if (!isNetworkActive() || !isPacketEnabled(PacketType.STAFF_CHAT)) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.staff-chat", true)) return
        bridge?.publish(NetworkPacket(
            PacketType.STAFF_CHAT,
            serverName,
            senderUniqueId,
            senderName,
            null,
            message,
            null
        ))
    }

    /**
     * Before publishing, it records the target name as the sender's reply target with a null id,
     * because a remote player's id is not known here. That lets /reply resolve them by name.
     */
    fun broadcastPrivateMessage(sender: Player?, targetPlayerName: String?, message: String?) {
        if (!isNetworkActive() || !isPacketEnabled(PacketType.PRIVATE_MESSAGE)) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.private-messages", true)) return
        saveReplyTarget(sender!!.uniqueId, null, targetPlayerName)
        val packet = NetworkPacket(
            PacketType.PRIVATE_MESSAGE,
            serverName,
            sender.uniqueId,
            sender.name,
            targetPlayerName,
            message,
            null
        )
        bridge?.publish(packet)
    }

    /**
     * Guarda el último interlocutor (puede ser remoto).
     */
    fun saveReplyTarget(playerId: UUID?, targetId: UUID?, targetName: String?) {
        // Nothing is stored without a player id and a target name. A null target id is stored as
        // an empty prefix, so "Steve" with no id becomes ":Steve".
        if (!isPacketEnabled(PacketType.PRIVATE_MESSAGE)) return
        if (playerId == null || targetName == null) return
        plugin.chatManager?.setReplyTarget(playerId, targetId, targetName)
        val data = "${targetId?.toString() ?: ""}:$targetName"
        bridge?.saveReplyTarget(playerId, data)
    }

    /**
     * Resuelve el último interlocutor de un jugador.
     */
    fun resolveReplyTarget(playerId: UUID?): ReplyTarget? {
        if (!isPacketEnabled(PacketType.PRIVATE_MESSAGE)) return null
        if (playerId == null) return null
        // 1. Intentar local más rápido
        val local = plugin.chatManager?.getReplyTargetInfo(playerId)
        if (local != null) return local

        // 2. Intentar red
        val data = bridge?.getReplyTarget(playerId) ?: return null
        // Data with no colon cannot be split into id and name, so it counts as no target.
        if (!data.contains(":")) return null
        
        // Splitting at the first colon is enough because a UUID has no colons, so ":Steve" gives a
        // null id and "Steve". A malformed id makes UUID.fromString throw, and the catch turns
        // that into null.
        return try {
            val idx = data.indexOf(':')
            val idStr = data.substring(0, idx)
            val targetName = data.substring(idx + 1)
            val targetId = if (idStr.isEmpty()) null else UUID.fromString(idStr)
            
            // Guardar también en el caché local para las próximas veces
            plugin.chatManager?.setReplyTarget(playerId, targetId, targetName)
            ReplyTarget(targetId, targetName)
        } catch (_: Exception) { null }
    }

    /**
     * Guarda un snapshot (JSON) en la red.
     */
    fun saveSnapshot(id: String?, snapshotJson: String?, ttlSeconds: Int) {
        // Gated only by the chat-functions module, not by multi-server. The TTL is passed through
        // to the bridge unchanged.
        if (plugin.moduleManager?.isModuleEnabled("chat-functions") != true) return
        if (id == null || snapshotJson == null) return
        bridge?.saveSnapshot(id, snapshotJson, ttlSeconds)
    }

    /**
     * Recupera un snapshot desde cualquier servidor de la red.
     */
    fun getSnapshot(id: String?): String? {
        if (plugin.moduleManager?.isModuleEnabled("chat-functions") != true) return null
        if (id == null) return null
        return bridge?.getSnapshot(id)
    }

    /**
     * No sender id is sent, so receivers only render names and cannot apply ignore lists to spy
     * output.
     */
    fun broadcastSpy(senderName: String?, targetName: String?, message: String?) {
        if (!isNetworkActive() || !isPacketEnabled(PacketType.SPY)) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.spy", true)) return
        bridge?.publish(NetworkPacket(
            PacketType.SPY,
            serverName,
            null,
            senderName,
            targetName,
            message,
            null
        ))
    }

    fun broadcastCommandSpy(senderName: String?, command: String?) {
        if (!isNetworkActive() || !isPacketEnabled(PacketType.COMMAND_SPY)) return
        val config = plugin.configManager.config
        // Command spy shares the multi-server.sync.spy flag with private-message spy.
        if (!config.getBoolean("multi-server.sync.spy", true)) return
        bridge?.publish(NetworkPacket(
            PacketType.COMMAND_SPY,
            serverName,
            null,
            senderName,
            null,
            command,
            null
        ))
    }

    fun broadcastNetworkAnnouncement(message: String?) {
        if (!isNetworkActive() || !isPacketEnabled(PacketType.BROADCAST)) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.broadcast", true)) return
        bridge?.publish(NetworkPacket(
            PacketType.BROADCAST,
            serverName,
            null,
            null,
            null,
            message,
            null
        ))
    }

    // --- Método de recepción (Red -> Local) ---

    private fun handleIncomingPacket(packet: NetworkPacket?) {
        // Packets from a server with the same name, compared case-insensitively, are dropped, so
        // this server never re-renders what it published.
        packet ?: return
        if (serverName!!.equals(packet.originServer, ignoreCase = true)) return
        if (!isPacketEnabled(packet.type)) return
        val config = plugin.configManager.config

        when (packet.type) {
            null -> return

            PacketType.CHAT -> {
                if (!config.getBoolean("multi-server.sync.global-chat", true)) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                // Wraps the sender name and message in plain Component.text values, so MiniMessage
                // tags inside them are not interpreted. The component is built once, and the
                // ignore check runs per receiver.
                val format = MessageParserCore.resolvePlayerHeads(packet.format ?: "%player%: %message%", packet.senderUniqueId)
                val component = MessageParser.parseChatFormat(plugin, null, "$prefix$format", Component.text(packet.senderName ?: ""), Component.text(packet.message ?: ""))
                for (onlinePlayer in Bukkit.getOnlinePlayers()) {
                    runForPlayer(onlinePlayer, packet) {
                        val senderId = packet.senderUniqueId
                        if (senderId != null && plugin.chatManager?.isIgnoring(onlinePlayer.uniqueId, senderId) == true) return@runForPlayer
                        Text.send(onlinePlayer, component)
                    }
                }
            }

            PacketType.STAFF_CHAT -> {
                if (!config.getBoolean("multi-server.sync.staff-chat", true)) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                // Sender name and message are escaped before they go into the MiniMessage
                // template, so tags in them show as text. The prefix comes from config and is
                // parsed.
                val messageStr = "${prefix}<dark_gray>[<red>StaffChat</red>]</dark_gray> <gray>${escapeTags(packet.senderName)}:</gray> <white>${escapeTags(packet.message)}</white>"
                val component = MiniMessage.miniMessage().deserialize(messageStr)
                for (onlinePlayer in Bukkit.getOnlinePlayers()) {
                    runForPlayer(onlinePlayer, packet) {
                        if (onlinePlayer.hasPermission("axochat.staffchat")) {
                            Text.send(onlinePlayer, component)
                        }
                    }
                }
            }

            PacketType.PRIVATE_MESSAGE -> {
                if (!config.getBoolean("multi-server.sync.private-messages", true)) return
                val targetName = packet.targetPlayerName ?: return
                // Delivered only when the target is on this server under the exact name. Any other
                // server drops the packet silently.
                val target = Bukkit.getPlayerExact(targetName) ?: return
                if (!target.isOnline) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                val messageStr = "${prefix}<gray>[${escapeTags(packet.senderName)} -> Tú]:</gray> <white>${escapeTags(packet.message)}</white>"
                val component = MiniMessage.miniMessage().deserialize(messageStr)
                runForPlayer(target, packet) {
                    if (!target.isOnline) return@runForPlayer
                    val senderId = packet.senderUniqueId
                    if (senderId != null && plugin.chatManager?.isIgnoring(target.uniqueId, senderId) == true) return@runForPlayer
                    Text.send(target, component)
                    if (plugin.chatManager != null) {
                        // After delivery, the remote sender becomes the target's reply target,
                        // both locally and on the bridge, so /reply on this server can answer
                        // across servers.
                        plugin.chatManager!!.setReplyTarget(target.uniqueId, packet.senderUniqueId, packet.senderName)
                        saveReplyTarget(target.uniqueId, packet.senderUniqueId, packet.senderName)
                    }
                }
            }

            PacketType.SPY -> {
                if (!config.getBoolean("multi-server.sync.spy", true)) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                val messageStr = "${prefix}<dark_gray>[<gold>Spy</gold>]</dark_gray> <gray>${escapeTags(packet.senderName)} -> ${escapeTags(packet.targetPlayerName)}:</gray> <white>${escapeTags(packet.message)}</white>"
                val component = MiniMessage.miniMessage().deserialize(messageStr)
                for (onlinePlayer in Bukkit.getOnlinePlayers()) {
                    runForPlayer(onlinePlayer, packet) {
                        // A player needs the permission and must have spy mode on. Without a
                        // chatManager, the permission alone is enough.
                        if (onlinePlayer.hasPermission("axochat.spy") && (plugin.chatManager == null || plugin.chatManager!!.isSpying(onlinePlayer.uniqueId))) {
                            Text.send(onlinePlayer, component)
                        }
                    }
                }
            }

            PacketType.COMMAND_SPY -> {
                if (!config.getBoolean("multi-server.sync.spy", true)) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                val messageStr = "${prefix}<dark_gray>[<gold>CmdSpy</gold>]</dark_gray> <gray>${escapeTags(packet.senderName)}:</gray> <white>${escapeTags(packet.message)}</white>"
                val component = MiniMessage.miniMessage().deserialize(messageStr)
                for (onlinePlayer in Bukkit.getOnlinePlayers()) {
                    runForPlayer(onlinePlayer, packet) {
                        if (onlinePlayer.hasPermission("axochat.commandspy") && (plugin.chatManager == null || plugin.chatManager!!.isCommandSpying(onlinePlayer.uniqueId))) {
                            Text.send(onlinePlayer, component)
                        }
                    }
                }
            }

            PacketType.BROADCAST -> {
                if (!config.getBoolean("multi-server.sync.broadcast", true)) return
                val prefix = serverFormat!!.replace("%server%", packet.originServer!!)
                // Sent once to everyone through Text.broadcast, with no per-player scheduling or
                // module recheck.
                val finalMessage = "${prefix}<dark_gray>[<aqua>Anuncio Global</aqua>]</dark_gray> <yellow>${packet.message}</yellow>"
                Text.broadcast(MiniMessage.miniMessage().deserialize(finalMessage))
            }
        }
    }

    /**
     * A null value is escaped as the text "null" because of toString.
     */
    private fun escapeTags(value: String?): String {
        return MiniMessage.miniMessage().escapeTags(value.toString())
    }

    /**
     * On Folia the action is scheduled on the player's own region. Otherwise it runs at once.
     * isPacketEnabled is checked again when the action runs, so a module turned off before a
     * scheduled task runs stops delivery.
     */
    private fun runForPlayer(player: Player, packet: NetworkPacket, action: Runnable) {
        val scheduler = plugin.schedulerAdapter
        val guardedAction = Runnable {
            if (!isPacketEnabled(packet.type)) {
                return@Runnable
            }
            action.run()
        }
        if (scheduler != null && scheduler.isFolia()) {
            scheduler.runAt(player, guardedAction)
        } else {
            guardedAction.run()
        }
    }

    /**
     * The bridge may call the consumer from any thread. Handling moves to the scheduler on Folia
     * or when off the primary thread, and it runs inline when already on the main thread or when
     * no scheduler exists.
     */
    private fun dispatchIncomingPacket(packet: NetworkPacket) {
        val scheduler = plugin.schedulerAdapter
        if (scheduler == null) {
            handleIncomingPacket(packet)
            return
        }
        if (scheduler.isFolia() || !Bukkit.isPrimaryThread()) {
            scheduler.run { handleIncomingPacket(packet) }
        } else {
            handleIncomingPacket(packet)
        }
    }
}
