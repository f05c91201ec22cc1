package org.bralevan.axochat.network;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.ReplyTarget;
import org.bralevan.axochat.network.pluginmessage.PluginMessagingBridge;
import org.bralevan.axochat.network.redis.RedisNetworkBridge;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Connects this server's chat features to the other servers, choosing the bridge from
 * configuration in init(). Outgoing calls such as broadcastChat and broadcastStaffChat check that
 * the bridge is connected and that the matching sync flag is on, then publish a NetworkPacket.
 * Incoming packets reach handleIncomingPacket through the consumer registered on the bridge; those
 * from this server's own name are dropped and the rest go to per-type handlers that format
 * MiniMessage text for local players. Reply targets and view snapshots are stored through the
 * bridge as well, with reply targets also cached in the chat manager.
 */
public class NetworkManager {
    /**
     * Restricted parser used by messageMarkup: only color, decoration, gradient, rainbow and reset
     * tags are recognised in a remote player's message text.
     */
    private static final MiniMessage MESSAGE_MINI_MESSAGE = MiniMessage.builder()
            .tags(TagResolver.resolver(
                    StandardTags.color(),
                    StandardTags.decorations(),
                    StandardTags.gradient(),
                    StandardTags.rainbow(),
                    StandardTags.reset()))
            .build();

    private final AxoChat plugin;
    /**
     * Stays null until init() runs, so isNetworkActive() is false and every broadcast is skipped
     * before that.
     */
    private NetworkBridge bridge;
    private String serverName;
    /**
     * MiniMessage template placed before every remote message; its %server% placeholder is
     * replaced with the packet's origin server name.
     */
    private String serverFormat;

    public NetworkManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before any broadcast or lookup; it can be called again, and each call replaces the
     * bridge without disconnecting the previous one.
     */
    public void init() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        boolean enabled = config.getBoolean("multi-server.enabled", false);
        this.serverName = config.getString("multi-server.server-name", "survival");
        this.serverFormat = config.getString("multi-server.server-format", "<dark_gray>[<aqua>%server%</aqua>]</dark_gray> ");

        // With multi-server off, a no-op bridge is still installed so the other methods find a
        // non-null bridge.
        if (!enabled) {
            this.bridge = new NoOpNetworkBridge();
            return;
        }

        // Upper-casing lets "redis" or "Plugin_Messaging" match the enum constants.
        String methodRaw = config.getString("multi-server.method", "AUTO").toUpperCase(Locale.ROOT);
        NetworkBridgeType selectedType;

        if ("AUTO".equals(methodRaw)) {
            selectedType = ProxyAutoDetector.detect(plugin);
        } else {
            try {
                selectedType = NetworkBridgeType.valueOf(methodRaw);
            } catch (Exception e) {
                // An unrecognised method name becomes AUTO, which matches neither branch below and
                // so ends with a no-op bridge; detection is not run in this case.
                selectedType = NetworkBridgeType.AUTO;
            }
        }

        if (selectedType == NetworkBridgeType.REDIS) {
            this.bridge = new RedisNetworkBridge(plugin);
        } else if (selectedType == NetworkBridgeType.PLUGIN_MESSAGING) {
            this.bridge = new PluginMessagingBridge(plugin);
        } else {
            // STANDALONE, whether set in config or returned by auto-detection, also lands here.
            this.bridge = new NoOpNetworkBridge();
        }

        try {
            // The consumer is registered before connect() so packets that arrive as soon as the
            // connection opens are already routed to the handler.
            this.bridge.setPacketConsumer(this::handleIncomingPacket);
            this.bridge.connect();
        } catch (Exception e) {
            plugin.getLogger().warning("[MultiServer] No se pudo conectar el puente de red (" + selectedType + "): " + e.getMessage());
            // Any failure while connecting leaves the server running on a no-op bridge instead of
            // a half-open one.
            this.bridge = new NoOpNetworkBridge();
        }
    }

    public void shutdown() {
        if (bridge != null) {
            bridge.disconnect();
            // Replacing the disconnected bridge means later calls reach a no-op bridge instead of
            // the closed one.
            this.bridge = new NoOpNetworkBridge();
        }
    }

    public boolean isNetworkActive() {
        return bridge != null && bridge.isConnected();
    }

    public String getServerName() {
        return serverName;
    }

    // --- MÉTODOS PARA ENVÍO DE DATOS A RED ---

    public void broadcastChat(Player sender, String message, String format) {
        // Sends the sender's UUID along with the name so that receiving servers can apply their
        // players' ignore lists.
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("multi-server.sync.global-chat", true)) return;

        NetworkPacket packet = new NetworkPacket(
                PacketType.CHAT,
                serverName,
                sender.getUniqueId(),
                sender.getName(),
                null,
                message,
                format
        );
        bridge.publish(packet);
    }

    public void broadcastStaffChat(Player sender, String message) {
        // A null player stands for the console: the name "Consola" is used and no UUID is sent, so
        // receivers cannot filter it by ignore list.
        broadcastStaffChat(sender != null ? sender.getName() : "Consola", sender != null ? sender.getUniqueId() : null, message);
    }

    public void broadcastStaffChat(String senderName, String message) {
        broadcastStaffChat(senderName, null, message);
    }

    /**
     * The other two overloads end here; no format travels with staff chat because receivers build
     * it from a fixed template.
     */
    public void broadcastStaffChat(String senderName, UUID senderUniqueId, String message) {
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("multi-server.sync.staff-chat", true)) return;

        NetworkPacket packet = new NetworkPacket(
                PacketType.STAFF_CHAT,
                serverName,
                senderUniqueId,
                senderName,
                null,
                message,
                null
        );
        bridge.publish(packet);
    }

    public void broadcastPrivateMessage(Player sender, String targetPlayerName, String message) {
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("multi-server.sync.private-messages", true)) return;

        // Save reply target locally and in cache
        saveReplyTarget(sender.getUniqueId(), null, targetPlayerName);

        NetworkPacket packet = new NetworkPacket(
                PacketType.PRIVATE_MESSAGE,
                serverName,
                sender.getUniqueId(),
                sender.getName(),
                targetPlayerName,
                message,
                null
        );
        bridge.publish(packet);
    }

    /**
     * Stores the reply target both in the local chat manager and through the bridge as
     * "uuid:name", with an empty uuid part when the id is unknown; for example a null id and the
     * name Steve give ":Steve".
     */
    public void saveReplyTarget(UUID playerId, UUID targetId, String targetName) {
        if (playerId == null || targetName == null) return;
        if (plugin.getChatManager() != null) {
            plugin.getChatManager().setReplyTarget(playerId, targetId, targetName);
        }
        if (bridge != null) {
            String data = (targetId != null ? targetId.toString() : "") + ":" + targetName;
            bridge.saveReplyTarget(playerId, data);
        }
    }

    /**
     * The local cache is checked first; the bridge is asked only on a miss, and a target found
     * there is written back to the local cache for later calls.
     */
    public ReplyTarget resolveReplyTarget(UUID playerId) {
        if (playerId == null) return null;
        if (plugin.getChatManager() != null) {
            ReplyTarget local = plugin.getChatManager().getReplyTargetInfo(playerId);
            if (local != null) return local;
        }
        if (bridge != null) {
            String data = bridge.getReplyTarget(playerId);
            if (data != null && data.contains(":")) {
                try {
                    // Splitting on the first colon works because a UUID string has no colons;
                    // ":Steve" gives an empty uuid part (a null id) and the name Steve.
                    int idx = data.indexOf(':');
                    String uuidStr = data.substring(0, idx);
                    String name = data.substring(idx + 1);
                    UUID targetId = uuidStr.isEmpty() ? null : UUID.fromString(uuidStr);
                    ReplyTarget target = new ReplyTarget(targetId, name);
                    if (plugin.getChatManager() != null) {
                        plugin.getChatManager().setReplyTarget(playerId, targetId, name);
                    }
                    return target;
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Snapshot JSON goes to the bridge with its time to live in seconds; bridges that keep the
     * interface defaults store nothing.
     */
    public void saveSnapshot(String id, String snapshotJson, int ttlSeconds) {
        if (id == null || snapshotJson == null) return;
        if (bridge != null) {
            bridge.saveSnapshot(id, snapshotJson, ttlSeconds);
        }
    }

    public String getSnapshot(String id) {
        if (id == null) return null;
        if (bridge != null) {
            // Returns whatever the bridge holds for the id, which is null for bridges that keep
            // the interface default.
            return bridge.getSnapshot(id);
        }
        return null;
    }

    /**
     * No sender UUID is sent, so receiving servers cannot filter spy copies by ignore lists.
     */
    public void broadcastSpy(String senderName, String targetName, String message) {
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("multi-server.sync.spy", true)) return;

        NetworkPacket packet = new NetworkPacket(
                PacketType.SPY,
                serverName,
                null,
                senderName,
                targetName,
                message,
                null
        );
        bridge.publish(packet);
    }

    public void broadcastCommandSpy(String senderName, String command) {
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // Command spy shares the spy sync flag; there is no separate switch for it.
        if (!config.getBoolean("multi-server.sync.spy", true)) return;

        NetworkPacket packet = new NetworkPacket(
                PacketType.COMMAND_SPY,
                serverName,
                null,
                senderName,
                null,
                command,
                null
        );
        bridge.publish(packet);
    }

    public void broadcastNetworkAnnouncement(String message) {
        if (!isNetworkActive()) return;
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("multi-server.sync.broadcast", true)) return;

        NetworkPacket packet = new NetworkPacket(
                PacketType.BROADCAST,
                serverName,
                null,
                null,
                null,
                message,
                null
        );
        bridge.publish(packet);
    }

    // --- MANEJO DE PAQUETES ENTRANTES ---

    private void handleIncomingPacket(NetworkPacket packet) {
        if (packet == null) return;
        // Packets are matched to their origin by name alone, ignoring case, so each server needs a
        // name that differs from the others for its packets to be shown there.
        if (serverName.equalsIgnoreCase(packet.getOriginServer())) return; // El paquete vino de nosotros mismos

        FileConfiguration config = plugin.getConfigManager().getConfig();

        if (packet.getType() == PacketType.CHAT) {
            if (!config.getBoolean("multi-server.sync.global-chat", true)) return;
            handleIncomingChat(packet);
        } else if (packet.getType() == PacketType.STAFF_CHAT) {
            if (!config.getBoolean("multi-server.sync.staff-chat", true)) return;
            handleIncomingStaffChat(packet);
        } else if (packet.getType() == PacketType.PRIVATE_MESSAGE) {
            if (!config.getBoolean("multi-server.sync.private-messages", true)) return;
            handleIncomingPrivateMessage(packet);
        } else if (packet.getType() == PacketType.SPY) {
            if (!config.getBoolean("multi-server.sync.spy", true)) return;
            handleIncomingSpy(packet);
        } else if (packet.getType() == PacketType.COMMAND_SPY) {
            if (!config.getBoolean("multi-server.sync.spy", true)) return;
            handleIncomingCommandSpy(packet);
        } else if (packet.getType() == PacketType.BROADCAST) {
            if (!config.getBoolean("multi-server.sync.broadcast", true)) return;
            handleIncomingBroadcast(packet);
        }
    }

    /**
     * With the default server format, origin "lobby", a null format, sender Steve and message
     * "hi", this builds "<dark_gray>[<aqua>lobby</aqua>]</dark_gray> Steve: hi".
     */
    private void handleIncomingChat(NetworkPacket packet) {
        // Formatear el mensaje remoto acumulando el server prefix
        String serverPrefix = serverFormat.replace("%server%", packet.getOriginServer());
        // A packet without its own format falls back to a plain "name: message" layout.
        String format = packet.getFormat() != null ? packet.getFormat() : "%player%: %message%";
        // The sender name has its tags escaped and the message has its styling limited, so neither
        // can inject other MiniMessage tags into the format.
        String fullMessage = serverPrefix + format.replace("%player%", plainMarkup(packet.getSenderName())).replace("%message%", messageMarkup(packet.getMessage()));
        Component component = MiniMessage.miniMessage().deserialize(fullMessage);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // The ignore check runs only when the sender's UUID is known and a chat manager
            // exists; otherwise every online player receives the message.
            if (packet.getSenderUniqueId() != null
                    && plugin.getChatManager() != null
                    && plugin.getChatManager().isIgnoring(online.getUniqueId(), packet.getSenderUniqueId())) {
                continue;
            }
            online.sendMessage(component);
        }
    }

    private void handleIncomingStaffChat(NetworkPacket packet) {
        String prefix = serverFormat.replace("%server%", packet.getOriginServer());
        String staffMsg = prefix + "<dark_gray>[<red>StaffChat</red>]</dark_gray> <gray>" + plainMarkup(packet.getSenderName()) + ":</gray> <white>" + messageMarkup(packet.getMessage()) + "</white>";
        Component component = MiniMessage.miniMessage().deserialize(staffMsg);

        for (Player online : Bukkit.getOnlinePlayers()) {
            // Staff messages reach only players holding axochat.staffchat; there is no per-player
            // toggle here.
            if (online.hasPermission("axochat.staffchat")) {
                online.sendMessage(component);
            }
        }
    }

    private void handleIncomingPrivateMessage(NetworkPacket packet) {
        // A private message with no target name is dropped.
        if (packet.getTargetPlayerName() == null) return;
        // The target is looked up by exact name only on this server; if the player is not online
        // here, nothing happens.
        Player target = Bukkit.getPlayerExact(packet.getTargetPlayerName());
        if (target != null && target.isOnline()) {
            if (packet.getSenderUniqueId() != null
                    && plugin.getChatManager() != null
                    && plugin.getChatManager().isIgnoring(target.getUniqueId(), packet.getSenderUniqueId())) {
                return;
            }
            String serverPrefix = serverFormat.replace("%server%", packet.getOriginServer());
            String msg = serverPrefix + "<gray>[" + plainMarkup(packet.getSenderName()) + " -> Tú]:</gray> <white>" + messageMarkup(packet.getMessage()) + "</white>";
            target.sendMessage(MiniMessage.miniMessage().deserialize(msg));
            
            // After delivery the recipient's reply target is set to the remote sender, so a reply
            // from this server goes back to them.
            if (plugin.getChatManager() != null) {
                plugin.getChatManager().setReplyTarget(target.getUniqueId(), packet.getSenderUniqueId(), packet.getSenderName());
                saveReplyTarget(target.getUniqueId(), packet.getSenderUniqueId(), packet.getSenderName());
            }
        }
    }

    private void handleIncomingSpy(NetworkPacket packet) {
        String prefix = serverFormat.replace("%server%", packet.getOriginServer());
        String spyMsg = prefix + "<dark_gray>[<gold>Spy</gold>]</dark_gray> <gray>" + plainMarkup(packet.getSenderName()) + " -> " + plainMarkup(packet.getTargetPlayerName()) + ":</gray> <white>" + messageMarkup(packet.getMessage()) + "</white>";
        Component component = MiniMessage.miniMessage().deserialize(spyMsg);

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("axochat.spy")) {
                // With no chat manager, holding the permission is enough; otherwise the player
                // must also have spying turned on.
                if (plugin.getChatManager() == null || plugin.getChatManager().isSpying(online.getUniqueId())) {
                    online.sendMessage(component);
                }
            }
        }
    }

    private void handleIncomingCommandSpy(NetworkPacket packet) {
        String prefix = serverFormat.replace("%server%", packet.getOriginServer());
        // The command text is escaped fully with plainMarkup rather than styled, so no tags in a
        // command are rendered.
        String spyMsg = prefix + "<dark_gray>[<gold>CmdSpy</gold>]</dark_gray> <gray>" + plainMarkup(packet.getSenderName()) + ":</gray> <white>" + plainMarkup(packet.getMessage()) + "</white>";
        Component component = MiniMessage.miniMessage().deserialize(spyMsg);

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("axochat.commandspy")) {
                if (plugin.getChatManager() == null || plugin.getChatManager().isCommandSpying(online.getUniqueId())) {
                    online.sendMessage(component);
                }
            }
        }
    }

    private void handleIncomingBroadcast(NetworkPacket packet) {
        String prefix = serverFormat.replace("%server%", packet.getOriginServer());
        // The announcement text is inserted into the template as it arrives, without passing
        // through plainMarkup or messageMarkup.
        String broadcastMsg = prefix + "<dark_gray>[<aqua>Anuncio Global</aqua>]</dark_gray> <yellow>" + packet.getMessage() + "</yellow>";
        Bukkit.broadcast(MiniMessage.miniMessage().deserialize(broadcastMsg));
    }

    private String plainMarkup(String text) {
        // String.valueOf turns a null into the text "null" rather than throwing, and escapeTags
        // makes any angle-bracket tags show as literal text.
        return MiniMessage.miniMessage().escapeTags(String.valueOf(text));
    }

    private String messageMarkup(String text) {
        // Parsing with the restricted parser and serializing with the default one keeps only the
        // allowed styling as markup for the surrounding template.
        return MiniMessage.miniMessage().serialize(MESSAGE_MINI_MESSAGE.deserialize(String.valueOf(text)));
    }
}
