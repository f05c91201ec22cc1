/*
 * Runs player chat as one ordered pipeline. onChat copies the viewers, cancels the Paper chat
 * event and passes the plain text to processChat on the scheduler. processChat then applies the
 * length, spam and unicode guards, staff chat, channel routing, mutes, and either the content
 * filters or the sentinel service. After that it rewrites functions, mentions and color, renders
 * and delivers the message per viewer, and finishes with recall, bridges, games, bot, channel
 * actions and logging. Any check that returns false, or null from the word filter, stops the
 * message, so the order of checks decides which warning a player sees. Three per-player anti-spam
 * maps are shared across calls and cleared on quit.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.games.GamesModule;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.module.impl.StaffChatModule;
import org.bralevan.axochat.sentinel.SentinelService;
import org.bralevan.axochat.service.ChatChannelService;
import org.bralevan.axochat.service.ChatFunctionService;
import org.bralevan.axochat.service.ChatInteractionService;
import org.bralevan.axochat.service.SensitiveWordFilterService;
import org.bralevan.axochat.utils.MentionSupport;
import org.bralevan.axochat.utils.MuteTimeFormatter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Pipeline completo de chat de AxoChat.
 *
 * <p>Orden del pipeline actual:
 * <pre>
 * longitud -> spam -> unicode -> chat staff -> canales -> silencio -> filtros ->
 * extensiones -> entrega -> bridges -> log
 * </pre>
 *
 * <p>Este listener es el corazon del chat del servidor.</p>
 */
public final class ChatPipelineListener implements Listener {

    /**
     * Turns Adventure components into plain strings, both for the incoming event message and for
     * the rendered text that later stages log, relay and match against.
     */
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    private static final Pattern IP_PATTERN = Pattern.compile("(?i)\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b");
    private static final Pattern LINK_PATTERN = Pattern.compile("(?i)\\b(https?://)?(www\\.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)");
    /**
     * Prints the anti-unicode percentage with two decimals in staff notices; 37.5 prints as
     * "37.50".
     */
    private static final java.text.DecimalFormat PERCENTAGE_FORMAT = new java.text.DecimalFormat("0.00");

    private final AxoChat plugin;
    /**
     * Time in epoch milliseconds of each player's last message that passed anti-spam, used for the
     * per-message delay. These maps are concurrent because processChat runs on whatever thread the
     * scheduler adapter picks for the player.
     */
    private final Map<UUID, Long> lastMessageTime = new ConcurrentHashMap<>();
    /**
     * Time of the last message either accepted or blocked by the repeat check. The similarity test
     * only runs while this is under 30 seconds old.
     */
    private final Map<UUID, Long> lastRepeatedMessageTime = new ConcurrentHashMap<>();
    /**
     * Normalized copies of each player's last few accepted messages, oldest first, with size
     * capped by anti-spam.repeated-messages-memory.
     */
    private final Map<UUID, Deque<String>> recentMessages = new ConcurrentHashMap<>();

    public ChatPipelineListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs at HIGHEST priority and skips events already cancelled, so earlier listeners can veto
     * chat before it is taken over here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // When the plugin does not use this pipeline, the event is left untouched for Paper's own
        // chat handling.
        if (!plugin.usesSynchronousChatPipeline()) {
            return;
        }

        Player player = event.getPlayer();
        String rawMessage = PLAIN_TEXT.serialize(event.message());
        // The viewer set is copied before cancelling so the scheduled task still has the intended
        // audience. Insertion order is kept, so delivery follows the original viewer order.
        Collection<Audience> originalViewers = new LinkedHashSet<>(event.viewers());
        // Cancelling stops Paper's own broadcast; from here on, only deliverMessage sends the
        // text.
        event.setCancelled(true);

        // Processing is handed to the scheduler adapter tied to the player, so the rest of the
        // pipeline runs outside the async chat thread.
        plugin.getSchedulerAdapter().runAt(player, () -> processChat(player, rawMessage, originalViewers));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping all three anti-spam entries keeps the maps from growing with departed players,
        // and gives a rejoining player a fresh delay and repeat history.
        UUID playerId = event.getPlayer().getUniqueId();
        lastMessageTime.remove(playerId);
        lastRepeatedMessageTime.remove(playerId);
        recentMessages.remove(playerId);
    }

    private void processChat(Player player, String rawMessage, Collection<Audience> originalViewers) {
        // The task runs later than the event, so the player may have logged out in between; such
        // messages are dropped silently.
        if (player == null || !player.isOnline()) {
            return;
        }

        String message = rawMessage == null ? "" : rawMessage;

        // With sentinel active, the client guard, anti-spam, anti-unicode, advertising, caps and
        // word-filter checks are all skipped. The sentinel's processChat call after the mute check
        // replaces them.
        boolean sentinelActive = isModuleEnabled("sentinel") && plugin.getSentinelService().isActive();

        if (!sentinelActive && !passesClientGuard(player, message)) {
            return;
        }
        if (!sentinelActive && !passesAntiSpam(player, message)) {
            return;
        }
        if (!sentinelActive && !passesAntiUnicode(player, message)) {
            return;
        }
        // Staff chat runs before routing and mutes, so a staff message is never subject to channel
        // permissions or mutes. A true result means the message was consumed.
        if (handleStaffChat(player, message)) {
            return;
        }

        ChatChannelService.RoutedMessage routedMessage = plugin.getChatChannelService().route(player, message);
        ChatChannelService.ChannelDefinition channel = routedMessage.channel();
        if (!routedMessage.allowed()) {
            sendConfigMessage(player, plugin.getConfigManager().getConfig().getString(
                    "advanced-channels.messages.no-speak-permission",
                    "<red>No puedes hablar en ese canal.</red>"
            ));
            return;
        }

        // From here the text returned by routing is used, not the raw event text.
        message = routedMessage.message();

        // Shadow-muted players pass this check without any notice. They are caught by the
        // shadowMuted flag read just below instead.
        if (!passesMute(player)) {
            return;
        }

        // Read once here so that delivery, recall, relays and staff notification all agree on the
        // same shadow-mute state.
        boolean shadowMuted = plugin.getChatManager().isShadowMuted(player.getUniqueId());

        /* The sentinel module is expected to own the complete visible-chat security flow. */
        if (sentinelActive) {
            SentinelService.ChatResult sentinelResult = plugin.getSentinelService().processChat(player, message);
            if (!sentinelResult.allowed()) {
                return;
            }
            message = sentinelResult.message();
        } else {
            if (!passesAdvertisingFilter(player, message)) {
                return;
            }
            if (!passesCapsFilter(player, message)) {
                return;
            }
            message = applyWordFilter(player, message);
            if (message == null) {
                return;
            }
        }

        // The function service runs before mentions and color; its extra components are passed
        // into parseChatMessage alongside the rewritten text.
        ChatFunctionService.Result functionResult = plugin.getChatFunctionService().process(player, message, channel);
        message = functionResult.message();

        message = applyMentions(player, message, channel);
        // Color goes last so its prefix wraps the already-rewritten text, including any mention
        // markup.
        message = applyChatColor(player, message);

        Component messageComponent = MessageParser.parseChatMessage(plugin, player, message, functionResult.components());
        // The plain rendering of the parsed component is what reactions, recall, relays, games,
        // bot, send actions and the log see, so markup never reaches them.
        String visibleMessage = PLAIN_TEXT.serialize(messageComponent);
        // A null id means reactions are off for this message; deliverMessage then adds no controls
        // and records no last-seen ids.
        String messageId = registerReactionMessage(player, visibleMessage, channel);
        Collection<Audience> deliveredRecipients = deliverMessage(player, originalViewers, messageComponent, messageId, channel, shadowMuted);

        // A shadow-muted message has reached only its sender. It is kept out of recall, relays,
        // games, bot and channel actions, and staff are told about it instead.
        if (!shadowMuted) {
            plugin.getChatRecallService().register(player, visibleMessage, deliveredRecipients);
            // Messages outside any channel always relay. Channel messages relay only when the
            // channel allows it, and DiscordSRV gets "global" as the name when there is no
            // channel.
            if (channel == null || channel.discordRelay()) {
                plugin.getEssentialsDiscordBridge().relayProcessedChat(player, visibleMessage, deliveredRecipients);
                plugin.getDiscordSrvBridge().relayProcessedChat(player, visibleMessage, channel == null ? "global" : channel.name());
            }
            handleGames(player, visibleMessage, channel);
            handleChatBot(player, visibleMessage, channel);
            plugin.getChatChannelService().runSendActions(player, channel, visibleMessage);
        } else {
            notifyShadowMute(player, visibleMessage);
        }

        // Logging runs for both normal and shadow-muted messages.
        writeChatLog(player, visibleMessage);
    }

    /**
     * Protege el propio componente de chat por si llega aqui con una longitud excesiva.
     */
    private boolean passesClientGuard(Player player, String message) {
        if (!isModuleEnabled("client-guard")) return true;

        // A limit of zero or less turns the guard off. With a limit of 256, a 257-character
        // message is refused.
        int maxLength = plugin.getConfigManager().getConfig().getInt("client-guard.component-max-length", 0);
        if (maxLength <= 0 || player.hasPermission("axochat.clientguard.bypass")) {
            return true;
        }

        if (message.length() <= maxLength) {
            return true;
        }

        sendConfigMessage(player, plugin.getConfigManager().getConfig().getString(
                "client-guard.too-long-message",
                "<red>Tu mensaje es demasiado largo.</red>"
        ));
        return false;
    }

    /**
     * Anti-spam basado en retraso y repeticion de mensajes.
     */
    private boolean passesAntiSpam(Player player, String rawMessage) {
        if (!isModuleEnabled("anti-spam") || player.hasPermission("axochat.antispam.bypass")) {
            return true;
        }

        // Lowercased, trimmed and with whitespace runs collapsed, so "Hi  THERE " and "hi there"
        // compare as equal.
        String normalizedMessage = normalizeMessage(rawMessage);

        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();

        // The delay is configured in seconds and may be fractional; 1.5 becomes 1500 ms. A message
        // 1200 ms after the last accepted one is refused.
        long delayMillis = (long) (plugin.getConfigManager().getConfig().getDouble("anti-spam.message-delay", 1.5) * 1000L);
        Long lastMessage = lastMessageTime.get(playerId);
        if (lastMessage != null && currentTime - lastMessage < delayMillis) {
            sendConfigMessage(player, plugin.getConfigManager().getConfig().getString(
                    "anti-spam.warning-message",
                    "<red>Por favor, espera antes de enviar otro mensaje o comando.</red>"
            ));
            // A delay rejection does not update any map, so the wait is still counted from the
            // last accepted message.
            return false;
        }

        boolean blockRepeated = plugin.getConfigManager().getConfig().getBoolean("anti-spam.block-repeated-messages", true);
        if (blockRepeated) {
            Deque<String> messages = recentMessages.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());

            // Window after the last accepted or repeat-blocked message during which the similarity
            // test applies. A message sent more than 30 seconds after that is never compared.
            long repeatedCooldownMillis = 30_000L;
            Long lastRepeated = lastRepeatedMessageTime.get(playerId);
            boolean canRepeatAgain = lastRepeated == null || currentTime - lastRepeated > repeatedCooldownMillis;

            // Normalized messages of four characters or fewer are never compared, so short replies
            // like "ok" or "lol" can repeat freely.
            if (normalizedMessage.length() > 4 && !canRepeatAgain) {
                double similarityThreshold = plugin.getConfigManager().getConfig().getDouble("anti-spam.similarity-threshold", 0.85);

                for (String previousMessage : messages) {
                    // With the default 0.85, "hello there" against "hello therr" scores 10/11,
                    // about 0.909, and is refused.
                    if (calculateSimilarity(normalizedMessage, previousMessage) >= similarityThreshold) {
                        sendConfigMessage(player, plugin.getConfigManager().getConfig().getString(
                                "anti-spam.repeated-message",
                                "<red>No envies mensajes tan parecidos de forma repetida.</red>"
                        ));
                        // A blocked repeat refreshes the window, so retrying keeps the comparison
                        // active for another 30 seconds.
                        lastRepeatedMessageTime.put(playerId, currentTime);
                        return false;
                    }
                }
            }

            messages.addLast(normalizedMessage);
            // The memory is never smaller than one entry. Older entries are dropped from the front
            // after each insert.
            int memorySize = Math.max(1, plugin.getConfigManager().getConfig().getInt("anti-spam.repeated-messages-memory", 3));
            while (messages.size() > memorySize) {
                messages.removeFirst();
            }

            // Every accepted message also restarts the 30-second window, so the similarity test
            // covers each message sent within 30 seconds of the previous one.
            lastRepeatedMessageTime.put(playerId, currentTime);
        }

        // Only messages that pass both checks reset the delay timer.
        lastMessageTime.put(playerId, currentTime);
        return true;
    }

    /**
     * Protege el chat contra texto spoofeado usando una lista blanca de caracteres.
     *
     * <p>Si el mensaje contiene demasiados caracteres que no esten en la whitelist,
     * se bloquea y se aplica la accion configurada para ese jugador.</p>
     */
    private boolean passesAntiUnicode(Player player, String message) {
        if (!isModuleEnabled("anti-unicode") || player.hasPermission("axochat.unicode.bypass")) {
            return true;
        }

        if (message == null || message.isEmpty()) {
            return true;
        }

        String whitelist = plugin.getConfigManager().getConfig().getString(
                "anti-unicode.whitelist",
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 áéíóúñ¿¡!?.,_"
        );

        // Characters are counted as UTF-16 units. A character outside the Basic Multilingual Plane
        // counts twice, since each of its surrogate halves is missing from the whitelist.
        long nonWhitelistChars = message.chars()
                .filter(character -> whitelist.indexOf(character) == -1)
                .count();

        if (nonWhitelistChars == 0) {
            return true;
        }

        // Share of non-whitelisted units as a percentage. For example, 5 of 10 gives 50, which the
        // normal threshold of 40 blocks and the relaxed threshold of 60 lets through.
        double percentage = (nonWhitelistChars / (double) message.length()) * 100.0;

        // Any sensitivity value other than "strict" or "relaxed", in any letter case, falls back
        // to the normal threshold.
        double threshold = switch (plugin.getConfigManager().getConfig().getString("anti-unicode.sensitivity", "normal").toLowerCase(Locale.ROOT)) {
            case "strict" -> plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.strict", 20.0);
            case "relaxed" -> plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.relaxed", 60.0);
            default -> plugin.getConfigManager().getConfig().getDouble("anti-unicode.thresholds.normal", 40.0);
        };

        if (percentage <= threshold) {
            return true;
        }

        int warnings = plugin.getChatManager().getUnicodeWarnings(player.getUniqueId());
        int maxWarnings = plugin.getConfigManager().getConfig().getInt("anti-unicode.max-warnings", 3);

        // With max-warnings 3, the first three violations each add a warning. The fourth finds
        // three stored, clears them and runs the configured console commands, and the count starts
        // again.
        if (warnings < maxWarnings) {
            plugin.getChatManager().addUnicodeWarning(player.getUniqueId());
            sendConfigMessage(player, plugin.getConfigManager().getConfig().getString(
                    "anti-unicode.warning-message",
                    "<red>Tu mensaje contiene demasiados caracteres no permitidos.</red>"
            ));
        } else {
            plugin.getChatManager().clearUnicodeWarnings(player.getUniqueId());
            for (String command : plugin.getConfigManager().getConfig().getStringList("anti-unicode.run-commands")) {
                // Each command is dispatched as the console through the scheduler adapter, with
                // %player% replaced by the sender's name.
                plugin.getSchedulerAdapter().run(() -> plugin.getServer().dispatchCommand(
                        plugin.getServer().getConsoleSender(),
                        command.replace("%player%", player.getName())
                ));
            }
        }

        if (plugin.getConfigManager().getConfig().getBoolean("anti-unicode.notify-staff", false)) {
            // The player's text is tag-escaped so any MiniMessage tags in it show literally in the
            // staff notice.
            String notifyMessage = "<red>[Anti-Unicode]</red> <yellow>" + player.getName() + " ha intentado usar caracteres no permitidos (" + PERCENTAGE_FORMAT.format(percentage) + "%): " + MiniMessage.miniMessage().escapeTags(message) + "</yellow>";
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                if (online.hasPermission("axochat.unicode.notify")) {
                    online.sendMessage(MessageParser.parse(plugin, notifyMessage));
                }
            }
        }

        return false;
    }

    /**
     * Implementa los mensajes que empiezan con # para el chat staff.
     */
    private boolean handleStaffChat(Player player, String message) {
        if (!isModuleEnabled("staff-chat") || !player.hasPermission("axochat.staffchat")) {
            return false;
        }

        StaffChatModule staffChatModule = getStaffChatModule();
        if (staffChatModule == null) {
            return false;
        }

        boolean toggled = staffChatModule.isToggled(player.getUniqueId());
        // A player can send a single staff message with "#" even while the toggle is off. While
        // the toggle is on, a leading "#" is still stripped.
        boolean prefixed = message != null && message.startsWith("#");

        if (!toggled && !prefixed) {
            return false;
        }

        String finalMessage = prefixed ? message.substring(1).trim() : message.trim();
        // A bare "#" or a blank message is swallowed without being sent, so it never reaches
        // public chat either.
        if (finalMessage.isEmpty()) {
            return true;
        }

        staffChatModule.sendStaffMessage(player, finalMessage);
        return true;
    }

    private boolean passesMute(Player player) {
        if (!passesPlayerMute(player)) {
            return false;
        }

        if (!isModuleEnabled("mute-chat")) {
            return true;
        }

        // The global mute flag is read through securityBoolean, so a sentinel config that sets it
        // overrides the main config.
        boolean muted = securityBoolean("mute-chat.muted", false);
        if (muted && !player.hasPermission("axochat.mutechat.bypass")) {
            sendConfigMessage(player, securityString("mute-chat.format", "<red>El chat global ha sido silenciado por un administrador.</red>"));
            return false;
        }
        return true;
    }

    private boolean passesPlayerMute(Player player) {
        // Player mutes are ignored when the module is off, when player-mutes.block-chat is false,
        // or when the player holds the bypass permission.
        if (!isModuleEnabled("player-mutes") || !securityBoolean("player-mutes.block-chat", true) || player.hasPermission("axochat.mute.bypass")) {
            return true;
        }

        if (!plugin.getChatManager().isPlayerMuted(player.getUniqueId())) {
            return true;
        }
        if (plugin.getChatManager().isShadowMuted(player.getUniqueId())) {
            return true;
        }

        long expiresAtMillis = plugin.getChatManager().getMuteExpiresAtMillis(player.getUniqueId());
        // An expiry of zero or less means a permanent mute and picks the chat-blocked message. Any
        // positive epoch time picks the timed message.
        String messagePath = expiresAtMillis <= 0L ? "chat-blocked" : "chat-blocked-temp";
        String fallback = expiresAtMillis <= 0L
                ? "<red>Estas silenciado permanentemente.</red>"
                : "<red>Estas silenciado. Tiempo restante: %duration%.</red>";
        // %duration% is replaced in either message, using MuteTimeFormatter's text for the stored
        // expiry.
        String message = securityString("player-mutes.messages." + messagePath, fallback)
                .replace("%duration%", org.bralevan.axochat.utils.MuteTimeFormatter.formatExpiration(expiresAtMillis));
        sendConfigMessage(player, message);
        return false;
    }

    private boolean passesAdvertisingFilter(Player player, String message) {
        if (!isModuleEnabled("anti-advertising") || player.hasPermission("axochat.ad.bypass")) {
            return true;
        }

        boolean isIp = IP_PATTERN.matcher(message).find();
        boolean isLink = LINK_PATTERN.matcher(message).find();

        if (isIp && plugin.getConfigManager().getConfig().getBoolean("filters.advertising.block-ips", true)) {
            sendLanguageMessage(player, "chat.advertising-warning");
            return false;
        }

        if (isLink && plugin.getConfigManager().getConfig().getBoolean("filters.advertising.block-links", true)) {
            sendLanguageMessage(player, "chat.advertising-warning");
            return false;
        }

        return true;
    }

    private boolean passesCapsFilter(Player player, String message) {
        if (!isModuleEnabled("caps-filter") || player.hasPermission("axochat.caps.bypass")) {
            return true;
        }

        // Messages shorter than min-length skip the caps check, so short shouts like "OK" or "GG"
        // pass.
        int minimumLength = plugin.getConfigManager().getConfig().getInt("filters.caps.min-length", 5);
        if (message.length() < minimumLength) {
            return true;
        }

        long upperCount = message.chars().filter(Character::isUpperCase).count();
        // Uppercase letters as a share of all characters, spaces included. "HELLO world" gives 5
        // of 11, about 45.5 percent, which passes the default limit of 60.
        double percentage = (upperCount / (double) message.length()) * 100.0;

        // The limit is read as a whole number and compared with >=, so exactly 60 percent is
        // already refused.
        if (percentage >= plugin.getConfigManager().getConfig().getInt("filters.caps.max-percentage", 60)) {
            sendLanguageMessage(player, "chat.caps-warning");
            return false;
        }

        return true;
    }


    private String applyWordFilter(Player player, String message) {
        if (!isModuleEnabled("word-filter") || player.hasPermission("axochat.filter.bypass")) {
            return message;
        }
        // Players can turn the filter off for themselves, and then their messages skip it.
        if (!plugin.getChatManager().isChatFilterEnabled(player.getUniqueId())) {
            return message;
        }
        SensitiveWordFilterService.FilterResult result = plugin.getSensitiveWordFilterService().filter(
                player,
                message,
                SensitiveWordFilterService.Surface.CHAT
        );
        // Null signals a blocked message. processChat checks for it and drops the chat without a
        // further message here.
        return result.allowed() ? result.message() : null;
    }

    /**
     * Centraliza el envio de mensajes para que todo el pipeline reutilice el mismo parser.
     */
    private void sendConfigMessage(Player player, String message) {
        // A null or blank configured message sends nothing, so setting a message to blank in the
        // config silences that notice.
        if (message == null || message.isBlank()) {
            return;
        }

        player.sendMessage(MessageParser.parse(plugin, player, message));
    }

    private void sendLanguageMessage(Player player, String path) {
        sendConfigMessage(player, plugin.getLanguageManager().getMessage(player, path));
    }

    /**
     * Comprueba si un modulo esta activo antes de aplicar una regla concreta.
     */
    private boolean isModuleEnabled(String name) {
        // While there is no module manager every module counts as disabled, so every gated check
        // is skipped and every gated feature is off.
        return plugin.getModuleManager() != null && plugin.getModuleManager().isModuleEnabled(name);
    }

    private StaffChatModule getStaffChatModule() {
        org.bralevan.axochat.module.Module module = plugin.getModuleManager().getModule("staff-chat");
        // Null when the module registered under that name is not a StaffChatModule.
        // handleStaffChat then lets the message fall through to normal chat.
        return module instanceof StaffChatModule staffChatModule ? staffChatModule : null;
    }

    private String normalizeMessage(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    /**
     * Levenshtein similarity computed with a single row of costs. The result is (length of longer
     * - edit distance) / length of longer, between 0 and 1.
     */
    private double calculateSimilarity(String left, String right) {
        if (left == null || right == null) {
            return 0D;
        }

        String longer = left.length() > right.length() ? left : right;
        String shorter = left.length() > right.length() ? right : left;
        // Both strings are empty here, which counts as identical.
        if (longer.isEmpty()) {
            return 1D;
        }

        int[] costs = new int[shorter.length() + 1];
        for (int index = 0; index <= shorter.length(); index++) {
            costs[index] = index;
        }

        for (int i = 1; i <= longer.length(); i++) {
            // Holds the cost from the previous row's left column, the diagonal cell, before
            // costs[j] is overwritten.
            int nw = i - 1;
            costs[0] = i;

            for (int j = 1; j <= shorter.length(); j++) {
                // Takes the cheapest of deletion or insertion (one plus the cell above or to the
                // left) and substitution (the diagonal plus one unless the characters match).
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]),
                        longer.charAt(i - 1) == shorter.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }

        // For example, "abcd" against "abce" has distance 1 and scores (4-1)/4 = 0.75.
        return (longer.length() - costs[shorter.length()]) / (double) longer.length();
    }

    private String applyMentions(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        // A channel can turn mentions off on its own even when the module is enabled.
        if (!isModuleEnabled("mentions") || plugin.getChatChannelService().isFunctionDisabled(channel, "mentions")) {
            return message;
        }
        return MentionSupport.apply(plugin, player, message).message();
    }

    private String applyChatColor(Player player, String message) {
        if (!isModuleEnabled("chat-colors")) {
            return message;
        }
        String color = plugin.getChatManager().getChatColor(player.getUniqueId());
        // The color string is put in front of the text as markup and only takes effect when
        // parseChatMessage later reads it.
        return color == null || color.isBlank() ? message : color + message;
    }

    /**
     * Builds one copy per viewer, since name, prefix and message decoration each receive the
     * viewer and may differ for each. The viewer is null for non-player audiences.
     */
    private Component buildDeliveredMessage(Player player, Player viewer, Component messageComponent, ChatChannelService.ChannelDefinition channel) {
        Component playerNameComponent = buildPlayerNameComponent(player, viewer);
        Component prefixComponent = buildPrefixComponent(player, viewer);
        Component decoratedMessage = plugin.getChatInteractionService().decorate(
                ChatInteractionService.Target.MESSAGE,
                player,
                viewer,
                messageComponent
        );
        if (isModuleEnabled("chat-format")) {
            // A channel with a non-blank format overrides the per-player format resolved by the
            // format manager.
            String chatFormat = channel == null || channel.format() == null || channel.format().isBlank()
                    ? plugin.getChatFormatManager().resolveFormat(player)
                    : channel.format();
            return MessageParser.parseChatFormat(plugin, player, viewer, chatFormat, playerNameComponent, prefixComponent, decoratedMessage);
        }
        // Without the chat-format module the prefix is left out and the result is simply "name:
        // message".
        return playerNameComponent.append(Component.text(": ")).append(decoratedMessage);
    }

    private Component buildPlayerNameComponent(Player player, Player viewer) {
        return plugin.getChatInteractionService().decorate(
                ChatInteractionService.Target.PLAYER_NAME,
                player,
                viewer,
                MessageParser.parseDisplayName(player)
        );
    }

    private Component buildPrefixComponent(Player player, Player viewer) {
        // The rank string is parsed as markup for this sender and viewer before being decorated as
        // a prefix.
        String prefix = plugin.getChatPlaceholderService().resolveRank(player);
        Component prefixComponent = MessageParser.parse(plugin, player, viewer, prefix);
        return plugin.getChatInteractionService().decorate(
                ChatInteractionService.Target.PREFIX,
                player,
                viewer,
                prefixComponent
        );
    }

    private String registerReactionMessage(Player player, String visibleMessage, ChatChannelService.ChannelDefinition channel) {
        if (!isModuleEnabled("chat-reactions") || plugin.getChatChannelService().isFunctionDisabled(channel, "chat-reactions")) {
            return null;
        }
        // The reaction manager sees the message before it is registered, and the registered id is
        // what the reaction controls point to.
        plugin.getReactionManager().handleChatReaction(player, visibleMessage);
        return plugin.getChatMessageRegistry().register(player.getUniqueId(), visibleMessage);
    }

    private Collection<Audience> deliverMessage(Player sender, Collection<Audience> originalViewers, Component messageComponent,
                                                String messageId, ChatChannelService.ChannelDefinition channel, boolean shadowMuted) {
        Collection<Audience> recipients;
        // A shadow-muted sender is the only recipient, so from their side the message looks like
        // it was sent.
        if (shadowMuted) {
            recipients = new LinkedHashSet<>();
            recipients.add(sender);
        } else if (plugin.getChatChannelService().isActive() && channel != null) {
            // With the channel service active, the channel alone decides recipients, and the
            // per-world and radius filters are not applied.
            recipients = plugin.getChatChannelService().filterRecipients(sender, channel, originalViewers);
        } else {
            // A fresh copy, so the filters below can remove entries without changing the snapshot
            // passed in.
            recipients = new LinkedHashSet<>(originalViewers);
            filterPerWorldRecipients(sender, recipients);
            filterRadiusRecipients(sender, recipients);
        }

        for (Audience recipient : recipients) {
            Player viewer = recipient instanceof Player playerRecipient ? playerRecipient : null;
            Component deliveredMessage = buildDeliveredMessage(sender, viewer, messageComponent, channel);
            if (messageId != null) {
                deliveredMessage = plugin.getReactionManager().appendReactionControls(deliveredMessage, messageId);
            }
            recipient.sendMessage(deliveredMessage);
            // The last-seen id is recorded only for players and only when reactions are on, after
            // the message has been sent.
            if (messageId != null && recipient instanceof Player playerRecipient) {
                plugin.getChatMessageRegistry().rememberLastSeen(playerRecipient.getUniqueId(), messageId);
            }
        }
        // The returned recipients feed chat recall and the EssentialsX Discord relay in
        // processChat.
        return recipients;
    }

    private void filterPerWorldRecipients(Player sender, Collection<Audience> recipients) {
        PerWorldChatListener.filterRecipients(plugin, sender, recipients);
    }

    private void filterRadiusRecipients(Player sender, Collection<Audience> recipients) {
        // A sender with the bypass permission is heard at any distance.
        if (!isModuleEnabled("chat-radius") || sender.hasPermission("axochat.channel.bypass")) {
            return;
        }

        Integer radius = resolveRadius(sender);
        // A missing radius, zero or a negative value such as the -1 default means no radius limit.
        if (radius == null || radius <= 0) {
            return;
        }

        Iterator<Audience> iterator = recipients.iterator();
        while (iterator.hasNext()) {
            Audience audience = iterator.next();
            // Non-player audiences such as the console are never removed. Receivers with the
            // bypass permission hear senders at any distance.
            if (audience instanceof Player receiver) {
                if (receiver.hasPermission("axochat.channel.bypass")) {
                    continue;
                }
                // Receivers in another world are removed first, which also keeps distanceSquared
                // from comparing across worlds. The radius is squared as a double, so 100 keeps
                // receivers up to 10,000 squared blocks away.
                if (!receiver.getWorld().equals(sender.getWorld())
                        || receiver.getLocation().distanceSquared(sender.getLocation()) > (double) radius * radius) {
                    iterator.remove();
                }
            }
        }
    }

    private void handleGames(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (!isModuleEnabled("games") || plugin.getChatChannelService().isFunctionDisabled(channel, "games")) {
            return;
        }

        org.bralevan.axochat.module.Module module = plugin.getModuleManager().getModule("games");
        // Games run only when the registered module really is a GamesModule with a game manager.
        if (module instanceof GamesModule gamesModule && gamesModule.getGameManager() != null) {
            gamesModule.getGameManager().onPlayerChat(player, message);
        }
    }

    private void handleChatBot(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (!isModuleEnabled("chatbot") || plugin.getChatChannelService().isFunctionDisabled(channel, "chatbot")) {
            return;
        }
        // The chatbot service decides whether the text matches and schedules its own reply.
        plugin.getChatBotResponseService().scheduleReplyIfMatched(player, message);
    }

    private void notifyShadowMute(Player player, String visibleMessage) {
        if (!securityBoolean("player-mutes.shadow.notify-staff", true)) {
            return;
        }
        String raw = securityString("player-mutes.messages.shadow-notify",
                "<dark_gray>[ShadowMute]</dark_gray> <yellow>%player% intento decir:</yellow> <gray>%message%</gray>")
                .replace("%player%", player.getName())
                .replace("%message%", MiniMessage.miniMessage().escapeTags(visibleMessage));
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            // The muted player is excluded so they never learn of the shadow mute from this
            // notice.
            if (!onlinePlayer.equals(player) && onlinePlayer.hasPermission("axochat.mute.notify")) {
                onlinePlayer.sendMessage(MessageParser.parse(plugin, onlinePlayer, raw));
            }
        }
    }

    private void writeChatLog(Player player, String message) {
        // logs.log-chat defaults to true, so chat is logged whenever the logs module is on unless
        // the option turns it off.
        if (!isModuleEnabled("logs") || !plugin.getConfigManager().getConfig().getBoolean("logs.log-chat", true)) {
            return;
        }
        plugin.getChatLogService().logChat(player.getName(), message);
    }

    private Integer resolveRadius(Player sender) {
        FileConfiguration config = plugin.getConfigManager().getConfig();

        // Without the channel system only fallback-radius applies, and its default of -1 means no
        // limit.
        if (!ChannelCommand.isChannelSystemActive(plugin)) {
            return config.getInt("chat-radius.fallback-radius", -1);
        }

        String channelName = ChannelCommand.getActiveChannel(plugin, sender.getUniqueId());
        // When true, a configured channel radius is checked before the fallback.
        boolean channelsTakePriority = config.getBoolean("chat-radius.channels-take-priority", true);

        if (channelsTakePriority) {
            // Non-null whenever the channel has a config section. A section with the radius turned
            // off yields -1, which ends the lookup here with no limit.
            Integer channelRadius = resolveChannelRadius(config, channelName);
            if (channelRadius != null) {
                return channelRadius;
            }
        }

        // When fallback-radius is unset, the channel's legacy default is used, for example 100 for
        // "local".
        int fallbackRadius = config.getInt("chat-radius.fallback-radius", legacyRadiusForChannel(config, channelName));
        if (!channelsTakePriority) {
            Integer channelRadius = resolveChannelRadius(config, channelName);
            if (channelRadius != null) {
                return channelRadius;
            }
        }
        return fallbackRadius;
    }

    private Integer resolveChannelRadius(FileConfiguration config, String channelName) {
        ConfigurationSection channelSection = ChannelCommand.getChannelSection(plugin, channelName);
        if (channelSection == null) {
            return null;
        }
        int configuredRadius = channelSection.getInt("radius", legacyRadiusForChannel(config, channelName));
        boolean useChatRadius = channelSection.getBoolean("use-chat-radius", configuredRadius > 0);
        // With no radius key, a "local" channel falls back to 100, and use-chat-radius then
        // defaults to true because 100 is positive. Turning it off returns -1 rather than null.
        return useChatRadius ? configuredRadius : -1;
    }

    private int legacyRadiusForChannel(FileConfiguration config, String channelName) {
        // The channel name is compared ignoring case, so "Global" and "LOCAL" use these legacy
        // keys too.
        if ("global".equalsIgnoreCase(channelName)) {
            return config.getInt("chat-radius.global-radius", -1);
        }
        if ("local".equalsIgnoreCase(channelName)) {
            return config.getInt("chat-radius.local-radius", 100);
        }
        return config.getInt("chat-radius.fallback-radius", -1);
    }

    private boolean securityBoolean(String path, boolean fallback) {
        // The sentinel config only counts while the sentinel module is enabled and its service is
        // active.
        FileConfiguration sentinelConfig = isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()
                ? plugin.getSentinelService().config()
                : null;
        // contains with ignoreDefault true only counts values actually set in the sentinel file.
        // Anything else falls back to the main config and then to the given default.
        if (sentinelConfig != null && sentinelConfig.contains(path, true)) {
            return sentinelConfig.getBoolean(path, fallback);
        }
        return plugin.getConfigManager().getConfig().getBoolean(path, fallback);
    }

    private String securityString(String path, String fallback) {
        // Same lookup order as securityBoolean, for strings: sentinel config first while active,
        // then the main config, then the fallback.
        FileConfiguration sentinelConfig = isModuleEnabled("sentinel") && plugin.getSentinelService().isActive()
                ? plugin.getSentinelService().config()
                : null;
        if (sentinelConfig != null && sentinelConfig.contains(path, true)) {
            return sentinelConfig.getString(path, fallback);
        }
        return plugin.getConfigManager().getConfig().getString(path, fallback);
    }
}
