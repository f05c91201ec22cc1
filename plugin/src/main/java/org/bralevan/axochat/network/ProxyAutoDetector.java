/*
 * Picks a bridge type when the multi-server method is AUTO by trying, in order, Redis, then
 * Velocity forwarding, then BungeeCord mode, and otherwise STANDALONE. The proxy checks read
 * server configuration through reflection, so they return false on server software that lacks
 * those classes. Each outcome is logged, and the method never returns AUTO.
 */
package org.bralevan.axochat.network;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.file.FileConfiguration;

public class ProxyAutoDetector {

    public static NetworkBridgeType detect(AxoChat plugin) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String redisHost = config.getString("multi-server.redis.host", "127.0.0.1");
        int redisPort = config.getInt("multi-server.redis.port", 6379);
        // This is multi-server.redis.enabled; when true it selects Redis without probing the port.
        boolean redisAutoTest = config.getBoolean("multi-server.redis.enabled", false);

        // 1. Redis habilitado en la configuración o alcanzable en la red
        if (redisAutoTest || isPortReachable(redisHost, redisPort, 500)) {
            plugin.getLogger().info("[MultiServer AutoDetect] Servidor Redis detectado en " + redisHost + ":" + redisPort + " -> Activando modo REDIS.");
            return NetworkBridgeType.REDIS;
        }

        // 2. Verificar si el proxy es Velocity mediante Reflection
        if (isVelocityForwardingEnabled()) {
            plugin.getLogger().info("[MultiServer AutoDetect] Proxy Velocity detectado -> Activando modo PLUGIN_MESSAGING.");
            return NetworkBridgeType.PLUGIN_MESSAGING;
        }

        // 3. Verificar si el proxy es BungeeCord mediante Reflection
        if (isBungeeCordEnabled()) {
            plugin.getLogger().info("[MultiServer AutoDetect] Proxy BungeeCord detectado -> Activando modo PLUGIN_MESSAGING.");
            return NetworkBridgeType.PLUGIN_MESSAGING;
        }

        // 4. Modo Standalone (No se detectó proxy ni red de Redis activa)
        plugin.getLogger().info("[MultiServer AutoDetect] No se detectó proxy ni Redis -> Modo STANDALONE (Cero consumo de red).");
        return NetworkBridgeType.STANDALONE;
    }

    /**
     * Reads the static bungee field of SpigotConfig; a missing class or field, or a non-Boolean
     * value, gives false.
     */
    private static boolean isBungeeCordEnabled() {
        try {
            Class<?> spigotConfigClass = Class.forName("org.spigotmc.SpigotConfig");
            Object bungeeField = spigotConfigClass.getField("bungee").get(null);
            return (bungeeField instanceof Boolean) && ((Boolean) bungeeField);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Walks Paper's global configuration down through proxies, velocity and enabled by public
     * fields; a null at any step, or any reflection error, gives false.
     */
    private static boolean isVelocityForwardingEnabled() {
        try {
            Class<?> globalConfigClass = Class.forName("io.papermc.paper.configuration.GlobalConfiguration");
            Method getMethod = globalConfigClass.getMethod("get");
            Object globalConfig = getMethod.invoke(null);
            if (globalConfig == null) return false;
            
            Object proxies = globalConfig.getClass().getField("proxies").get(globalConfig);
            if (proxies == null) return false;
            
            Object velocity = proxies.getClass().getField("velocity").get(proxies);
            if (velocity == null) return false;
            
            Object enabledField = velocity.getClass().getField("enabled").get(velocity);
            return (enabledField instanceof Boolean) && ((Boolean) enabledField);
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean isPortReachable(String host, int port, int timeoutMs) {
        // A null or blank host counts as unreachable without opening a socket.
        if (host == null || host.isBlank()) return false;
        try (Socket socket = new Socket()) {
            // Success only means something accepted the TCP connection on that port; the socket is
            // closed right away by try-with-resources.
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
