/*
 * Reads Redis settings from the plugin config once at construction; connect() then builds a pooled
 * Jedis client, checks it with a ping, and starts a daemon thread that holds a blocking
 * subscription on the configured channel and hands each message, parsed as a NetworkPacket, to the
 * registered consumer. publish and the two save methods write off the calling thread, while the
 * two get methods query Redis synchronously. The connected flag is shared by the subscriber loop
 * and disconnect(). connect() must run before the other calls, because the pool only exists after
 * it.
 */
package org.bralevan.axochat.network.redis;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.network.NetworkBridge;
import org.bralevan.axochat.network.NetworkBridgeType;
import org.bralevan.axochat.network.NetworkPacket;
import org.bralevan.libs.jedis.jedis.Jedis;
import org.bralevan.libs.jedis.jedis.JedisPool;
import org.bralevan.libs.jedis.jedis.JedisPoolConfig;
import org.bralevan.libs.jedis.jedis.JedisPubSub;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Implementación del puente de red usando Redis (Pub/Sub).
 *
 * <p>Permite enviar y recibir {@link NetworkPacket}s en un canal de Redis configurable
 * mediante Jedis. Soporta reconexión automática en caso de pérdida de conexión.</p>
 */
public class RedisNetworkBridge implements NetworkBridge {

    private final AxoChat plugin;
    private final String host;
    private final int port;
    private final String password;
    private final String user;
    private final int timeout;
    private final String channelName;

    private JedisPool jedisPool;
    private JedisPubSub pubSub;
    private ExecutorService subscriberExecutor;
    /**
     * Read on the subscriber thread at each message; messages that arrive while it is null are
     * dropped.
     */
    private Consumer<NetworkPacket> packetConsumer;
    /**
     * Becomes true only after the ping succeeds; it is atomic because the subscriber thread reads
     * it while disconnect() clears it.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    public RedisNetworkBridge(AxoChat plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.host = config.getString("multi-server.redis.host", "127.0.0.1");
        this.port = config.getInt("multi-server.redis.port", 6379);
        // The empty defaults mean "no authentication"; connect() tests them with isBlank().
        this.password = config.getString("multi-server.redis.password", "");
        this.user = config.getString("multi-server.redis.user", "");
        this.timeout = config.getInt("multi-server.redis.timeout", 2000);
        this.channelName = config.getString("multi-server.redis.channel", "axochat:network");
    }

    @Override
    public void connect() throws Exception {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(16);
        poolConfig.setMaxIdle(8);
        poolConfig.setMinIdle(2);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestWhileIdle(true);

        // A non-blank password with a user uses user and password authentication, and a password
        // alone uses password-only authentication. With no password, no credentials are sent, and
        // any configured user is ignored.
        if (password != null && !password.isBlank()) {
            if (user != null && !user.isBlank()) {
                jedisPool = new JedisPool(poolConfig, host, port, timeout, user, password);
            } else {
                jedisPool = new JedisPool(poolConfig, host, port, timeout, password);
            }
        } else {
            jedisPool = new JedisPool(poolConfig, host, port, timeout);
        }

        // Prueba de conexión (Ping/PONG)
        try (Jedis testJedis = jedisPool.getResource()) {
            testJedis.ping();
        }
        connected.set(true);

        // Inicializar el ejecutor de suscripción en un hilo separado
        subscriberExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AxoChat-RedisSubscriber");
            // A daemon thread does not keep the JVM running if disconnect() is never called.
            t.setDaemon(true);
            return t;
        });

        // Configurar suscripción Pub/Sub
        pubSub = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                // fromJson may return null for an unparsable message; such messages are skipped.
                if (packetConsumer != null && message != null) {
                    NetworkPacket packet = NetworkPacket.fromJson(message);
                    if (packet != null) {
                        packetConsumer.accept(packet);
                    }
                }
            }
        };

        // Iniciar hilo de suscripción bloqueante
        subscriberExecutor.submit(() -> {
            // subscribe() blocks until it is unsubscribed or the connection fails. On failure
            // while still connected, the loop waits 3 seconds and resubscribes. After disconnect()
            // it returns, the flag reads false, and the loop ends.
            while (connected.get() && !Thread.currentThread().isInterrupted()) {
                try (Jedis jedis = jedisPool.getResource()) {
                    jedis.subscribe(pubSub, channelName);
                } catch (Exception e) {
                    if (connected.get()) {
                        plugin.getLogger().warning("[Redis] Conexión perdida, reintentando en 3 segundos...");
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt raised by shutdownNow() during the wait and
                            // leaves the loop without retrying.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
        });

        plugin.getLogger().info("[Redis] Conectado exitosamente al canal '" + channelName + "' en " + host + ":" + port);
    }

    @Override
    public void disconnect() {
        // Cleared first so the subscriber loop does not treat the unsubscribe or the pool closing
        // as a lost connection and retry.
        connected.set(false);
        if (pubSub != null && pubSub.isSubscribed()) {
            try {
                pubSub.unsubscribe();
            } catch (Exception ignored) {
            }
        }
        if (subscriberExecutor != null) {
            // Interrupts the subscriber thread, which also ends a pending 3-second retry wait.
            subscriberExecutor.shutdownNow();
        }
        if (jedisPool != null && !jedisPool.isClosed()) {
            jedisPool.close();
        }
        plugin.getLogger().info("[Redis] Desconectado.");
    }

    @Override
    public boolean isConnected() {
        return connected.get() && jedisPool != null && !jedisPool.isClosed();
    }

    @Override
    public void publish(NetworkPacket packet) {
        // Packets sent while disconnected are dropped without a log entry.
        if (!isConnected() || packet == null) {
            return;
        }
        CompletableFutureRunAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.publish(channelName, packet.toJson());
            } catch (Exception e) {
                plugin.getLogger().warning("[Redis] Error al publicar paquete: " + e.getMessage());
            }
        });
    }

    /**
     * Runs the task on the common ForkJoinPool and discards the future, so callers never wait for
     * the write.
     */
    private void CompletableFutureRunAsync(Runnable runnable) {
        CompletableFuture.runAsync(runnable);
    }

    @Override
    public void setPacketConsumer(Consumer<NetworkPacket> consumer) {
        this.packetConsumer = consumer;
    }

    @Override
    public NetworkBridgeType getType() {
        return NetworkBridgeType.REDIS;
    }

    @Override
    public void saveReplyTarget(UUID playerId, String targetData) {
        if (!isConnected() || playerId == null || targetData == null) return;
        CompletableFutureRunAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                // The reply target expires after 1800 seconds (30 minutes). getReplyTarget reads
                // the same key prefix.
                jedis.setex("axochat:reply:" + playerId, 1800L, targetData);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public String getReplyTarget(UUID playerId) {
        if (!isConnected() || playerId == null) return null;
        // Blocks the caller for one round trip. A missing key, a disconnected bridge and a Redis
        // error all return null.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get("axochat:reply:" + playerId);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void saveSnapshot(String id, String snapshotData, int ttlSeconds) {
        if (!isConnected() || id == null || snapshotData == null) return;
        CompletableFutureRunAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                // A non-positive TTL falls back to 300 seconds: for example, ttlSeconds 0 stores
                // for 300 and 60 stores for 60.
                jedis.setex("axochat:snapshot:" + id, ttlSeconds > 0 ? ttlSeconds : 300L, snapshotData);
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public String getSnapshot(String id) {
        if (!isConnected() || id == null) return null;
        // Synchronous like getReplyTarget; null covers a missing or expired snapshot, a
        // disconnected bridge and any error.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get("axochat:snapshot:" + id);
        } catch (Exception ignored) {
            return null;
        }
    }
}
