/*
 * Static helpers for private-message commands that gate a message behind ignore and mute checks,
 * then render it for sender, recipient and spying players. Commands are expected to call
 * hasIgnoreConflict and isBlockedByExternalMute first, and to stop when either returns true, since
 * both have already told the sender why. deliverPrivateMessage parses the message once and reuses
 * that component in every viewer's localized format. It also records each side as the other's
 * reply target.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.utils.MuteTimeFormatter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class PrivateMessageSupport {

    private PrivateMessageSupport() {}

    public static void sendNoPermission(Player player, AxoChat plugin) {
        CommandMessageSupport.sendMiniMessage(player, plugin, "no-permission");
    }

    public static void sendPlayerNotFound(Player player, AxoChat plugin) {
        CommandMessageSupport.sendMiniMessage(player, plugin, "messaging.player-not-found");
    }

    /**
     * The target-ignores-sender case is checked first, so when both ignore each other the sender
     * sees only the "ignored" message.
     */
    public static boolean hasIgnoreConflict(AxoChat plugin, Player sender, Player target) {
        if (plugin.getChatManager().isIgnoring(target.getUniqueId(), sender.getUniqueId())) {
            CommandMessageSupport.sendMiniMessage(sender, plugin, "messaging.ignored");
            return true;
        }
        if (plugin.getChatManager().isIgnoring(sender.getUniqueId(), target.getUniqueId())) {
            CommandMessageSupport.sendMiniMessage(sender, plugin, "messaging.ignoring");
            return true;
        }
        return false;
    }

    /**
     * The internal mute is checked before the external one. The PlaceholderAPI check runs only
     * when it is enabled in config, the sender lacks the bypass permission and PlaceholderAPI is
     * loaded.
     */
    public static boolean isBlockedByExternalMute(AxoChat plugin, Player sender) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (isBlockedByInternalMute(plugin, sender, config)) return true;

        if (!config.getBoolean("private-messages.respect-external-mutes.enabled", true)) return false;

        String bypassPermission = config.getString("private-messages.respect-external-mutes.bypass-permission", "axochat.msg.mutebypass");
        // A blank bypass permission turns the bypass off instead of matching an empty permission
        // node.
        if (!bypassPermission.isBlank() && sender.hasPermission(bypassPermission)) return false;
        if (!plugin.isPlaceholderAPIEnabled()) return false;

        List<String> placeholders = config.getStringList("private-messages.respect-external-mutes.placeholders");
        // An empty or missing list falls back to a single default placeholder.
        if (placeholders.isEmpty()) placeholders = List.of("%justbans_is_muted%");

        Set<String> mutedValues = resolveMutedValues(config);
        for (String placeholder : placeholders) {
            if (placeholder == null || placeholder.isBlank()) continue;
            // Each resolved value is trimmed and lower-cased before lookup, so a placeholder
            // yielding " Yes " counts as muted through "yes".
            String resolved = PlaceholderAPI.setPlaceholders(sender, placeholder).trim();
            if (mutedValues.contains(normalize(resolved))) {
                CommandMessageSupport.sendMiniMessage(sender, plugin, "messaging.muted");
                return true;
            }
        }

        return false;
    }

    private static boolean isBlockedByInternalMute(AxoChat plugin, Player sender, FileConfiguration config) {
        // Mute settings come from the sentinel service's config only when that module is enabled
        // and the service is active; otherwise the main config is used.
        FileConfiguration securityConfig = plugin.getModuleManager() != null && plugin.getModuleManager().isModuleEnabled("sentinel")
            && plugin.getSentinelService().isActive()
            ? plugin.getSentinelService().config()
            : config;

        // The block applies only when the player-mutes module is enabled, the setting is on
        // (default true) and the sender lacks axochat.mute.bypass. Returning false here lets the
        // external-mute checks run next.
        if (!(plugin.getModuleManager() == null || !plugin.getModuleManager().isModuleEnabled("player-mutes"))
            && securityConfig.getBoolean("player-mutes.block-private-messages", true)
            && !sender.hasPermission("axochat.mute.bypass")) {
            if (!plugin.getChatManager().isPlayerMuted(sender.getUniqueId())) return false;

            long expiresAt = plugin.getChatManager().getMuteExpiresAtMillis(sender.getUniqueId());
            // An expiry of zero or less is treated as a permanent mute, which selects the message
            // without a remaining duration.
            String messagePath = expiresAt <= 0 ? "private-message-blocked" : "private-message-blocked-temp";
            String fallback = expiresAt <= 0
                ? "<red>Estas silenciado permanentemente y no puedes enviar mensajes privados.</red>"
                : "<red>Estas silenciado y no puedes enviar mensajes privados. Restante: %duration%.</red>";
            String message = securityConfig.getString("player-mutes.messages." + messagePath, fallback)
                .replace("%duration%", MuteTimeFormatter.formatExpiration(expiresAt));
            CommandMessageSupport.sendMiniMessage(sender, message);
            return true;
        }

        return false;
    }

    public static String joinMessage(String[] args, int startIndex) {
        // The words are joined from startIndex on, so args ["Steve", "hi", "there"] with
        // startIndex 1 give "hi there". A startIndex equal to args.length gives an empty string,
        // and a larger one makes copyOfRange throw.
        return String.join(" ", Arrays.copyOfRange(args, startIndex, args.length)).trim();
    }

    public static void deliverPrivateMessage(AxoChat plugin, Player sender, Player target, String message) {
        // The message is parsed once against the sender and the same component is reused for every
        // viewer.
        Component parsedMessage = MessageParser.parseChatMessage(plugin, sender, message);
        // Sender and receiver names are filled in before MiniMessage parsing, while %message% is
        // left for buildFormattedMessage to swap in.
        String senderFormat = plugin.getLanguageManager()
            .getMessage(sender, "messaging.format-send", "<gray>You -> %receiver%:</gray> <white>%message%</white>")
            .replace("%receiver%", target.getName())
            .replace("%sender%", sender.getName());
        String receiverFormat = plugin.getLanguageManager()
            .getMessage(target, "messaging.format-receive", "<gray>%sender% -> You:</gray> <white>%message%</white>")
            .replace("%sender%", sender.getName())
            .replace("%receiver%", target.getName());

        sender.sendMessage(buildFormattedMessage(plugin, sender, senderFormat, parsedMessage));
        target.sendMessage(buildFormattedMessage(plugin, target, receiverFormat, parsedMessage));
        // The reply target is recorded for both the sender and the target.
        plugin.getChatManager().setReplyTarget(sender.getUniqueId(), target.getUniqueId());
        plugin.getChatManager().setReplyTarget(target.getUniqueId(), sender.getUniqueId());

        // Spies get the message in their own language's spy format. The sender and target are
        // skipped even when spying, so neither sees a duplicate.
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (plugin.getChatManager().isSpying(online.getUniqueId()) && !online.equals(sender) && !online.equals(target)) {
                String spyFormat = plugin.getLanguageManager()
                    .getMessage(online, "spy.format", "<gold>[SPY]</gold> <gray>%sender% -> %receiver%:</gray> <white>%message%</white>")
                    .replace("%sender%", sender.getName())
                    .replace("%receiver%", target.getName());
                online.sendMessage(buildFormattedMessage(plugin, online, spyFormat, parsedMessage));
            }
        }
    }

    private static Component buildFormattedMessage(AxoChat plugin, Player viewer, String template, Component parsedMessage) {
        // A random token stands in for the message so the already-parsed component is inserted without being re-parsed
        String token = UUID.randomUUID().toString();
        // All three placeholder spellings map to the same token, and replaceText substitutes every
        // occurrence of it.
        String rendered = template
            .replace("%message%", token)
            .replace("<message>", token)
            .replace("{message}", token);
        return MessageParser.parse(plugin, viewer, rendered).replaceText(TextReplacementConfig.builder()
            .matchLiteral(token)
            .replacement(parsedMessage)
            .build());
    }

    /**
     * The match is a case-insensitive prefix match that returns names in their original case. Null
     * or empty input matches every online player.
     */
    public static List<String> completeOnlinePlayerNames(AxoChat plugin, String input) {
        String normalizedInput = input == null ? "" : input.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().toLowerCase(Locale.ROOT).startsWith(normalizedInput)) {
                matches.add(online.getName());
            }
        }
        return matches;
    }

    /**
     * An empty list falls back to built-in defaults. Entries are normalized so config values match
     * case-insensitively, and the set drops duplicates such as "Yes" and "yes".
     */
    private static Set<String> resolveMutedValues(FileConfiguration config) {
        List<String> configuredValues = config.getStringList("private-messages.respect-external-mutes.muted-values");
        if (configuredValues.isEmpty()) {
            configuredValues = List.of("yes", "true", "muted", "active", "1", "si", "sí");
        }
        Set<String> values = new LinkedHashSet<>();
        for (String value : configuredValues) {
            values.add(normalize(value));
        }
        return values;
    }

    /**
     * A null value maps to an empty string, so callers never need a null check before comparing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
