/*
 * Connects to Redis through a Jedis pool, checks the link with a ping, then runs a blocking
 * pub/sub subscription on one daemon thread that decodes each incoming JSON message into a
 * NetworkPacket and passes it to the consumer given through setPacketConsumer. Outgoing packets
 * and the reply and snapshot writes borrow connections from the same pool on CompletableFuture's
 * common pool, while the two reads block the caller. The connected flag is state shared by every
 * method: connect sets it only after the ping, the subscriber loop keeps resubscribing while it
 * holds, and disconnect clears it before unsubscribing, stopping the thread and closing the pool.
 */
package org.bralevan.axochat.network.redis

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.Consumer

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.network.NetworkBridge
import org.bralevan.axochat.network.NetworkBridgeType
import org.bralevan.axochat.network.NetworkPacket
import redis.clients.jedis.JedisPool
import redis.clients.jedis.JedisPoolConfig
import redis.clients.jedis.JedisPubSub

/**
 * Implementación del NetworkBridge usando Redis Pub/Sub.
 *
 * Utiliza Jedis como cliente de Redis.
 *
 * Flujo:
 * 1. connect() → abre pool de conexiones y se suscribe al channel pub/sub
 * 2. publish() → publica un JSON en el channel de Redis
 * 3. El listener de suscripción recibe mensajes y los pasa al consumer
 * 4. disconnect() → cierra suscripción y pool
 */
class RedisNetworkBridge(private val plugin: AxoChat) : NetworkBridge {

    /**
     * Settings are read once when the object is built, so later config changes need a new
     * instance; the empty password and user defaults mean no authentication.
     */
    private val host: String? = plugin.configManager.config.getString("multi-server.redis.host", "127.0.0.1")
    private val port: Int = plugin.configManager.config.getInt("multi-server.redis.port", 6379)
    private val password: String? = plugin.configManager.config.getString("multi-server.redis.password", "")
    private val user: String? = plugin.configManager.config.getString("multi-server.redis.user", "")
    private val timeout: Int = plugin.configManager.config.getInt("multi-server.redis.timeout", 2000)
    private val channelName: String? = plugin.configManager.config.getString("multi-server.redis.channel", "axochat:network")

    private var jedisPool: JedisPool? = null
    private var pubSub: JedisPubSub? = null
    private var subscriberExecutor: ExecutorService? = null
    private var packetConsumer: Consumer<NetworkPacket>? = null
    /**
     * Atomic because the subscriber thread reads it while other threads set it.
     */
    private val connected = AtomicBoolean(false)

    override fun connect() {
        // Configurar el pool de conexiones
        val poolConfig = JedisPoolConfig().apply {
            maxTotal = 16
            maxIdle = 8
            minIdle = 2
            testOnBorrow = true
            testWhileIdle = true
        }

        // Crear JedisPool según la configuración de autenticación
        jedisPool = if (!password.isNullOrBlank() && !user.isNullOrBlank()) {
            // Username authentication needs both values non-blank; a user with no password falls
            // through to the unauthenticated pool.
            JedisPool(poolConfig, host, port, timeout, user, password)
        } else if (!password.isNullOrBlank()) {
            JedisPool(poolConfig, host, port, timeout, password)
        } else {
            JedisPool(poolConfig, host, port, timeout)
        }

        // Verificar conexión
        jedisPool!!.resource.use { jedis ->
            jedis.ping()
        }

        // Reached only if the ping did not throw, so a failed ping leaves the flag false and the
        // subscriber thread is never created.
        connected.set(true)

        // Crear executor para el subscriber
        subscriberExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "AxoChat-RedisSubscriber").apply { isDaemon = true }
        }

        // Configurar el subscriber de Pub/Sub
        pubSub = object : JedisPubSub() {
            override fun onMessage(channel: String, message: String?) {
                // Messages that arrive before a consumer is set are dropped, as are messages that
                // fromJson cannot turn into a packet.
                if (packetConsumer == null || message == null) return
                val packet = NetworkPacket.fromJson(message) ?: return
                packetConsumer?.accept(packet)
            }
        }

        // Suscribirse en un hilo separado (jedis.subscribe bloquea el hilo)
        subscriberExecutor!!.submit {
            // Each pass borrows a connection and blocks inside subscribe until unsubscribe or a
            // connection error; after an error it sleeps 3 seconds and tries again while the flag
            // stays true.
            while (connected.get() && !Thread.currentThread().isInterrupted) {
                try {
                    jedisPool!!.resource.use { jedis ->
                        jedis.subscribe(pubSub!!, channelName)
                    }
                } catch (e: Exception) {
                    // Errors raised after disconnect cleared the flag, such as from the closing
                    // pool, end the loop without a warning.
                    if (connected.get()) {
                        plugin.logger.warning("[Redis] Conexión perdida, reintentando en 3 segundos...")
                        try {
                            Thread.sleep(3000)
                        } catch (ie: InterruptedException) {
                            // shutdownNow interrupts this sleep; the flag is restored before
                            // leaving the loop.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }
            }
        }

        plugin.logger.info("[Redis] Conectado exitosamente al canal '$channelName' en $host:$port")
    }

    override fun disconnect() {
        // Cleared first so that when unsubscribe makes subscribe return, the loop exits instead of
        // subscribing again.
        connected.set(false)

        if (pubSub != null && pubSub!!.isSubscribed) {
            try {
                pubSub!!.unsubscribe()
            } catch (_: Exception) {
                // Ignorado
            }
        }

        subscriberExecutor?.shutdownNow()

        if (jedisPool != null && !jedisPool!!.isClosed) {
            jedisPool!!.close()
        }

        plugin.logger.info("[Redis] Desconectado.")
    }

    override fun isConnected(): Boolean {
        return connected.get() && jedisPool != null && !jedisPool!!.isClosed
    }

    override fun publish(packet: NetworkPacket?) {
        if (!isConnected() || packet == null) return

        // Publicar async para no bloquear el hilo del publicador
        CompletableFuture.runAsync {
            try {
                jedisPool!!.resource.use { jedis ->
                    jedis.publish(channelName, packet.toJson())
                }
            } catch (e: Exception) {
                plugin.logger.warning("[Redis] Error al publicar paquete: ${e.message}")
            }
        }
    }

    override fun setPacketConsumer(consumer: Consumer<NetworkPacket>?) {
        this.packetConsumer = consumer
    }

    override fun getType(): NetworkBridgeType = NetworkBridgeType.REDIS

    override fun saveReplyTarget(playerId: UUID?, targetData: String?) {
        // One key per player that Redis expires after 1800 seconds; write errors are swallowed.
        if (!isConnected() || playerId == null || targetData == null) return
        CompletableFuture.runAsync {
            try {
                jedisPool!!.resource.use { jedis ->
                    jedis.setex("axochat:reply:$playerId", 1800, targetData) // TTL 30 minutos
                }
            } catch (_: Exception) {}
        }
    }

    override fun getReplyTarget(playerId: UUID?): String? {
        if (!isConnected() || playerId == null) return null
        // Blocks the calling thread; returns null when the key is missing, expired, or any Redis
        // error occurs.
        return try {
            jedisPool!!.resource.use { jedis ->
                jedis.get("axochat:reply:$playerId")
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun saveSnapshot(id: String?, snapshotData: String?, ttlSeconds: Int) {
        if (!isConnected() || id == null || snapshotData == null) return
        CompletableFuture.runAsync {
            try {
                jedisPool!!.resource.use { jedis ->
                    jedis.setex("axochat:snapshot:$id", if (ttlSeconds > 0) ttlSeconds.toLong() else 300L, snapshotData)
                }
            } catch (_: Exception) {}
        }
    }

    override fun getSnapshot(id: String?): String? {
        if (!isConnected() || id == null) return null
        // Same blocking read as getReplyTarget, under the snapshot key prefix.
        return try {
            jedisPool!!.resource.use { jedis ->
                jedis.get("axochat:snapshot:$id")
            }
        } catch (_: Exception) {
            null
        }
    }
}
