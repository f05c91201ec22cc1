/*
 * Carries chat, staff chat, private messages, spy notices and announcements between servers
 * through one NetworkBridge chosen in init() from the multi-server config. Each outgoing method
 * checks that the bridge is connected and that its sync toggle is on, then publishes a
 * NetworkPacket tagged with this server's name. Incoming packets reach dispatchIncomingPacket
 * through the bridge's consumer and move onto the scheduler when needed. handleIncomingPacket then
 * filters them by origin and toggle, and they are rendered with MiniMessage for each online
 * player. init() must run before the other calls, since serverName and serverFormat are only set
 * there.
 */
package org.bralevan.axochat.network

import java.util.UUID

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.ReplyTarget
import org.bralevan.axochat.network.pluginmessage.PluginMessagingBridge
import org.bralevan.axochat.network.redis.RedisNetworkBridge
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class NetworkService(private val plugin: AxoChat) {

    /**
     * Null until init() runs. Afterwards it stays non-null, because every failure path and
     * shutdown() install a NoOpNetworkBridge, which never reports connected.
     */
    private var bridge: NetworkBridge? = null
    var serverName: String? = null
        private set

    /**
     * MiniMessage prefix template whose %server% placeholder is replaced by the origin server name
     * of each incoming packet.
     */
    private var serverFormat: String? = null

    fun init() {
        val config = plugin.configManager.config
        val enabled = config.getBoolean("multi-server.enabled", false)
        serverName = config.getString("multi-server.server-name", "survival")
        serverFormat = config.getString("multi-server.server-format", "<dark_gray>[<aqua>%server%</aqua>]</dark_gray> ")

        if (!enabled) {
            bridge = NoOpNetworkBridge()
            return
        }

        // Uppercasing makes the setting case-insensitive, so "redis" selects
        // NetworkBridgeType.REDIS.
        val methodRaw = config.getString("multi-server.method", "AUTO")!!.uppercase()
        val selectedType = if (methodRaw == "AUTO") {
            ProxyAutoDetector.detect(plugin)
        } else {
            try {
                NetworkBridgeType.valueOf(methodRaw)
            } catch (e: Exception) {
                ProxyAutoDetector.detect(plugin)
            }
        }

        // Any type other than REDIS or PLUGIN_MESSAGING, whether configured or detected, gets the
        // no-op bridge.
        val selectedBridge = when (selectedType) {
            NetworkBridgeType.REDIS -> RedisNetworkBridge(plugin)
            NetworkBridgeType.PLUGIN_MESSAGING -> PluginMessagingBridge(plugin)
            else -> NoOpNetworkBridge()
        }

        bridge = selectedBridge

        try {
            // The consumer is attached before connect(), so packets received as soon as the bridge
            // connects already have a handler.
            selectedBridge.setPacketConsumer { packet -> dispatchIncomingPacket(packet) }
            selectedBridge.connect()
        } catch (exception: Exception) {
            plugin.logger.warning("[MultiServer] No se pudo conectar el puente de red ($selectedType): ${exception.message}")
            // The no-op replacement makes every broadcast return early through isNetworkActive().
            bridge = NoOpNetworkBridge()
        }
    }

    /**
     * Acts only once init() has set a bridge. A second call just disconnects the no-op bridge.
     */
    fun shutdown() {
        bridge?.let {
            it.disconnect()
            bridge = NoOpNetworkBridge()
        }
    }

    /**
     * False before init(), because bridge is still null then.
     */
    fun isNetworkActive(): Boolean = bridge?.isConnected ?: false

    /**
     * The format string travels with the packet, so each receiver fills %player% and %message% in
     * handleIncomingChat.
     */
    fun broadcastChat(sender: Player?, message: String?, format: String?) {
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.global-chat", true)) return

        bridge?.publish(NetworkPacket(
            type = PacketType.CHAT,
            originServer = serverName,
            senderUniqueId = sender!!.uniqueId,
            senderName = sender.name,
            targetPlayerName = null,
            message = message,
            format = format
        ))
    }

    /**
     * A null sender means the console: the name falls back to "Consola" and the packet carries no
     * UUID.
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
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.staff-chat", true)) return

        bridge?.publish(NetworkPacket(
            type = PacketType.STAFF_CHAT,
            originServer = serverName,
            senderUniqueId = senderUniqueId,
            senderName = senderName,
            targetPlayerName = null,
            message = message,
            format = null
        ))
    }

    /**
     * The reply target is saved only after the network and toggle checks pass. Its UUID is null
     * because only the target's name is passed in.
     */
    fun broadcastPrivateMessage(sender: Player?, targetPlayerName: String?, message: String?) {
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.private-messages", true)) return

        // Guardar al destinatario como objetivo de respuesta del remitente
        saveReplyTarget(sender!!.uniqueId, null, targetPlayerName)

        bridge?.publish(NetworkPacket(
            type = PacketType.PRIVATE_MESSAGE,
            originServer = serverName,
            senderUniqueId = sender.uniqueId,
            senderName = sender.name,
            targetPlayerName = targetPlayerName,
            message = message,
            format = null
        ))
    }

    /**
     * Nothing is stored without a player or a target name, but a null targetId is allowed.
     */
    fun saveReplyTarget(playerId: UUID?, targetId: UUID?, targetName: String?) {
        if (playerId == null || targetName == null) return
        
        // Guardado local
        plugin.chatManager?.setReplyTarget(playerId, targetId, targetName)

        // Stored as "uuid:name", or as ":Bob" for target Bob with no known UUID.
        // resolveReplyTarget parses this same layout.
        val data = "${targetId?.toString() ?: ""}:$targetName"
        // Guardado en red (Redis / Plugin Messaging)
        bridge?.saveReplyTarget(playerId, data)
    }

    /**
     * Looks in the local chat manager first and asks the bridge only on a miss. A hit from the
     * network is copied into the local cache, so later lookups skip the bridge.
     */
    fun resolveReplyTarget(playerId: UUID?): ReplyTarget? {
        if (playerId == null) return null
        // 1. Caché local
        plugin.chatManager?.getReplyTargetInfo(playerId)?.let { return it }

        // 2. Consulta a la fuente de red (Redis / Plugin Messaging)
        val data = bridge?.getReplyTarget(playerId) ?: return null
        // A value without a colon is not in the "uuid:name" layout and counts as no target.
        if (!data.contains(":")) return null
        
        return try {
            // limit = 2 keeps any later colon inside the name. For ":Bob" the parts are ["",
            // "Bob"], which gives a null UUID and the name Bob.
            val parts = data.split(":", limit = 2)
            val targetId = if (parts[0].isEmpty()) null else UUID.fromString(parts[0])
            val targetName = parts[1]
            val replyTarget = ReplyTarget(targetId, targetName)
            
            // Actualizar caché local para futuras respuestas
            plugin.chatManager?.setReplyTarget(playerId, targetId, targetName)
            
            replyTarget
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A null id or null JSON stores nothing; otherwise the bridge receives the snapshot with its
     * time-to-live in seconds.
     */
    fun saveSnapshot(id: String?, snapshotJson: String?, ttlSeconds: Int) {
        if (id == null || snapshotJson == null) return
        bridge?.saveSnapshot(id, snapshotJson, ttlSeconds)
    }

    fun getSnapshot(id: String?): String? {
        if (id == null) return null
        return bridge?.getSnapshot(id)
    }

    /**
     * Shares the multi-server.sync.spy toggle with broadcastCommandSpy. The sender travels only by
     * name.
     */
    fun broadcastSpy(senderName: String?, targetName: String?, message: String?) {
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.spy", true)) return

        bridge?.publish(NetworkPacket(
            type = PacketType.SPY,
            originServer = serverName,
            senderUniqueId = null,
            senderName = senderName,
            targetPlayerName = targetName,
            message = message,
            format = null
        ))
    }

    fun broadcastCommandSpy(senderName: String?, command: String?) {
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.spy", true)) return

        bridge?.publish(NetworkPacket(
            type = PacketType.COMMAND_SPY,
            originServer = serverName,
            senderUniqueId = null,
            senderName = senderName,
            targetPlayerName = null,
            message = command,
            format = null
        ))
    }

    fun broadcastNetworkAnnouncement(message: String?) {
        if (!isNetworkActive()) return
        val config = plugin.configManager.config
        if (!config.getBoolean("multi-server.sync.broadcast", true)) return

        bridge?.publish(NetworkPacket(
            type = PacketType.BROADCAST,
            originServer = serverName,
            senderUniqueId = null,
            senderName = null,
            targetPlayerName = null,
            message = message,
            format = null
        ))
    }

    // --- Procesador de Paquetes Entrantes ---

    private fun handleIncomingPacket(packet: NetworkPacket?) {
        // Origins are compared ignoring case, so servers named "Survival" and "survival" would
        // drop each other's packets.
        if (packet == null) return
        // Evitar rebotar los paquetes que enviamos nosotros mismos.
        if (serverName!!.equals(getOriginServer(packet), ignoreCase = true)) return

        val config = plugin.configManager.config

        // The receiving server checks its own sync toggles as well, so a server with a toggle off
        // neither sends nor shows that packet type. A null type is ignored.
        when (getType(packet)) {
            PacketType.CHAT -> {
                if (!config.getBoolean("multi-server.sync.global-chat", true)) return
                handleIncomingChat(packet)
            }
            PacketType.STAFF_CHAT -> {
                if (!config.getBoolean("multi-server.sync.staff-chat", true)) return
                handleIncomingStaffChat(packet)
            }
            PacketType.PRIVATE_MESSAGE -> {
                if (!config.getBoolean("multi-server.sync.private-messages", true)) return
                handleIncomingPrivateMessage(packet)
            }
            PacketType.SPY -> {
                if (!config.getBoolean("multi-server.sync.spy", true)) return
                handleIncomingSpy(packet)
            }
            PacketType.COMMAND_SPY -> {
                if (!config.getBoolean("multi-server.sync.spy", true)) return
                handleIncomingCommandSpy(packet)
            }
            PacketType.BROADCAST -> {
                if (!config.getBoolean("multi-server.sync.broadcast", true)) return
                handleIncomingBroadcast(packet)
            }
            null -> {}
        }
    }

    private fun handleIncomingChat(packet: NetworkPacket) {
        // For serverFormat "<gray>[%server%]</gray> " and origin "lobby", the prefix becomes
        // "<gray>[lobby]</gray> ".
        val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
        val defaultFormat = getFormat(packet) ?: "%player%: %message%"
        // Sender name and message are tag-escaped before substitution, so a message such as
        // "<red>hi" shows as typed while tags in the format itself still render.
        val formattedMsg = defaultFormat
            .replace("%player_name%", escapeTags(getSenderName(packet)!!))
            .replace("%player%", escapeTags(getSenderName(packet)!!))
            .replace("%message%", escapeTags(getMessage(packet)!!))
        val fullMessage = prefix + formattedMsg
        // Deserialized once, and the same component goes to every recipient.
        val component = MiniMessage.miniMessage().deserialize(fullMessage)

        // Distribuir a los jugadores conectados en este nodo (considerando la privacidad IGNORE)
        for (online in Bukkit.getOnlinePlayers()) {
            // A packet without a sender UUID reaches everyone, because no ignore check is
            // possible. A null chat manager also lets the message through, since the comparison is
            // != true.
            runForPlayer(online) {
                val senderId = getSenderUniqueId(packet)
                if (senderId == null || plugin.chatManager?.isIgnoring(online.uniqueId, senderId) != true) {
                    Text.send(online, component)
                }
            }
        }
    }

    private fun handleIncomingStaffChat(packet: NetworkPacket) {
        val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
        val staffMessage = prefix +
                "<dark_gray>[<red>StaffChat</red>]</dark_gray> " +
                "<gray>${escapeTags(getSenderName(packet))}:</gray> " +
                "<white>${escapeTags(getMessage(packet))}</white>"
        val component = MiniMessage.miniMessage().deserialize(staffMessage)

        for (online in Bukkit.getOnlinePlayers()) {
            runForPlayer(online) {
                // Only holders of axochat.staffchat see the line, and ignore lists are not
                // consulted for staff chat.
                if (online.hasPermission("axochat.staffchat")) {
                    Text.send(online, component)
                }
            }
        }
    }

    private fun handleIncomingPrivateMessage(packet: NetworkPacket) {
        // Delivery happens only on the server where a player with exactly this name is online;
        // every other server drops the packet.
        val targetName = getTargetPlayerName(packet) ?: return
        val target = Bukkit.getPlayerExact(targetName)
        if (target != null && target.isOnline) {
            val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
            val msgText = prefix +
                    "<gray>[${escapeTags(getSenderName(packet))} -> Tú]:</gray> " +
                    "<white>${escapeTags(getMessage(packet))}</white>"
            val component = MiniMessage.miniMessage().deserialize(msgText)

            runForPlayer(target) {
                // Checked again inside the task, because the player may have left between
                // scheduling and running.
                if (target.isOnline) {
                    val senderId = getSenderUniqueId(packet)
                    if (senderId == null || plugin.chatManager?.isIgnoring(target.uniqueId, senderId) != true) {
                        Text.send(target, component)
                        // Vincular al último remitente recibido como objetivo de respuesta
                        plugin.chatManager?.let { chatManager ->
                            chatManager.setReplyTarget(target.uniqueId, getSenderUniqueId(packet), getSenderName(packet))
                            // Storing through the bridge lets resolveReplyTarget find the sender
                            // even on a server whose local cache lacks it.
                            saveReplyTarget(target.uniqueId, getSenderUniqueId(packet), getSenderName(packet))
                        }
                    }
                }
            }
        }
    }

    private fun handleIncomingSpy(packet: NetworkPacket) {
        val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
        val spyMessage = prefix +
                "<dark_gray>[<gold>Spy</gold>]</dark_gray> " +
                "<gray>${escapeTags(getSenderName(packet))} -> ${escapeTags(getTargetPlayerName(packet))}:</gray> " +
                "<white>${escapeTags(getMessage(packet))}</white>"
        val component = MiniMessage.miniMessage().deserialize(spyMessage)

        for (online in Bukkit.getOnlinePlayers()) {
            runForPlayer(online) {
                // The != false comparison lets the notice through when the chat manager is null,
                // so then only the axochat.spy permission decides.
                if (online.hasPermission("axochat.spy") &&
                    plugin.chatManager?.isSpying(online.uniqueId) != false
                ) {
                    Text.send(online, component)
                }
            }
        }
    }

    private fun handleIncomingCommandSpy(packet: NetworkPacket) {
        val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
        val spyMessage = prefix +
                "<dark_gray>[<gold>CmdSpy</gold>]</dark_gray> " +
                "<gray>${escapeTags(getSenderName(packet))}:</gray> " +
                "<white>${escapeTags(getMessage(packet))}</white>"
        val component = MiniMessage.miniMessage().deserialize(spyMessage)

        for (online in Bukkit.getOnlinePlayers()) {
            runForPlayer(online) {
                // Same rule as spy: axochat.commandspy is required, and a null chat manager does
                // not block the notice.
                if (online.hasPermission("axochat.commandspy") &&
                    plugin.chatManager?.isCommandSpying(online.uniqueId) != false
                ) {
                    Text.send(online, component)
                }
            }
        }
    }

    private fun handleIncomingBroadcast(packet: NetworkPacket) {
        val prefix = serverFormat!!.replace("%server%", getOriginServer(packet)!!)
        // Unlike the other handlers, the message is inserted without escapeTags, so any tags it
        // contains, such as colours, are rendered.
        val broadcastMessage = prefix +
                "<dark_gray>[<aqua>Anuncio Global</aqua>]</dark_gray> " +
                "<yellow>${getMessage(packet)}</yellow>"
        val component = MiniMessage.miniMessage().deserialize(broadcastMessage)
        // Sent through Text.broadcast, with no permission or ignore check per player.
        Text.broadcast(component)
    }

    // --- Hilo Principal / Folia Dispatcher ---

    private fun dispatchIncomingPacket(packet: NetworkPacket?) {
        // Without a scheduler adapter, the packet is handled on whatever thread the bridge
        // delivered it.
        val scheduler = plugin.schedulerAdapter
        if (scheduler == null) {
            handleIncomingPacket(packet)
            return
        }

        // On Folia there is no single main thread, so packets are always rescheduled there. On
        // other servers, a packet that is already on the primary thread is handled inline.
        val isPrimaryThread = !scheduler.isFolia() && Bukkit.isPrimaryThread()
        if (isPrimaryThread) {
            handleIncomingPacket(packet)
        } else {
            // Reprogramar mediante el planificador
            scheduler.run { handleIncomingPacket(packet) }
        }
    }

    /**
     * value.toString() turns null into the text "null", so a missing sender or message shows as
     * "null".
     */
    private fun escapeTags(value: String?): String =
        MiniMessage.miniMessage().escapeTags(value.toString())

    private fun runForPlayer(player: Player, action: Runnable) {
        val scheduler = plugin.schedulerAdapter
        // On Folia, each action runs through runAt for that player. Elsewhere it runs at once on
        // the current thread.
        if (scheduler != null && scheduler.isFolia()) {
            scheduler.runAt(player, action)
        } else {
            action.run()
        }
    }
}
