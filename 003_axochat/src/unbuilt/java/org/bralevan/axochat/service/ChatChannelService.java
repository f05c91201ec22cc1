/*
 * Builds chat channels from the "channels" config section and decides, for each chat message,
 * which channel it goes to, whether the sender may speak, and who receives it. reload fills the
 * channel map and the prefix list; every other method reads them, so lookups find nothing until
 * reload has run. route picks a channel from a message prefix or from the player's selection.
 * filterRecipients narrows an audience set by permission, listening state and range, and
 * runSendActions runs console commands and a sound. Per-player selection and listening flags live
 * in PlayerData and are saved after each change.
 */
package org.bralevan.axochat.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.storage.PlayerData;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ChatChannelService {
    private final AxoChat plugin;
    /**
     * Keyed by the normalized (trimmed, lower-case) name and kept in config order, which the
     * findFirst fallbacks below depend on.
     */
    private final Map<String, ChannelDefinition> channels = new LinkedHashMap<>();
    /**
     * Only channels that have prefix bindings; the whole list is replaced on each reload.
     */
    private List<ChannelDefinition> prefixChannels = List.of();

    public ChatChannelService(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // Clearing first makes removed or disabled channels disappear. If the section is missing,
        // the map stays empty and isActive returns false.
        channels.clear();
        prefixChannels = List.of();
        FileConfiguration config = plugin.getConfigManager().getConfig();
        ConfigurationSection section = config.getConfigurationSection("channels");
        if (section == null) return;

        for (String rawName : section.getKeys(false)) {
            ConfigurationSection channelSection = section.getConfigurationSection(rawName);
            // A channel with no "enabled" key counts as enabled.
            if (channelSection == null || !channelSection.getBoolean("enabled", true)) continue;
            String name = normalize(rawName);
            // The legacy default applies only when "radius" is absent: -1 for "global", 100 for
            // "local", and the fallback radius (default -1) for any other name.
            int radius = channelSection.getInt("radius", legacyRadiusForChannel(config, name));
            ChannelRange range = resolveRange(channelSection, radius);
            channels.put(name, new ChannelDefinition(name,
                    channelSection.getString("display-name", rawName),
                    channelSection.getString("format", ""),
                    range,
                    radius,
                    channelSection.getString("join-permission", ""),
                    channelSection.getString("speak-permission", ""),
                    channelSection.getString("listen-permission", ""),
                    channelSection.getBoolean("always-listen", false),
                    channelSection.getBoolean("default-listen", false),
                    channelSection.getBoolean("private", false),
                    normalizeList(channelSection.getStringList("prefix-bindings")),
                    normalizeList(channelSection.getStringList("command-bindings")),
                    normalizeSet(channelSection.getStringList("disabled-functions")),
                    channelSection.getStringList("on-send.commands"),
                    channelSection.getString("on-send.sound", ""),
                    channelSection.getBoolean("discord.relay", true)));
        }
        // Longest prefix first, so a longer binding wins over a shorter one it starts with
        prefixChannels = channels.values().stream()
                .filter(channel -> !channel.prefixBindings().isEmpty())
                .sorted(Comparator.comparingInt((ChannelDefinition channel) -> channel.prefixBindings()
                        .stream()
                        .mapToInt(String::length)
                        .max()
                        .orElse(0)).reversed())
                .toList();
    }

    /**
     * All four conditions must hold, with the config flag defaulting to true. When this is false,
     * route and filterRecipients pass messages through unchanged.
     */
    public boolean isActive() {
        if (plugin.getModuleManager() == null) return false;
        return plugin.getModuleManager().isModuleEnabled("advanced-channels")
                && plugin.getConfigManager().getConfig().getBoolean("advanced-channels.enabled", true)
                && !channels.isEmpty();
    }

    /**
     * Only checks that the section exists; it can be true while no channel is enabled.
     */
    public boolean isConfigured() {
        return plugin.getConfigManager() != null
                && plugin.getConfigManager().getConfig() != null
                && plugin.getConfigManager().getConfig().isConfigurationSection("channels");
    }

    public List<String> names() {
        return channels.keySet().stream().sorted().toList();
    }

    public Optional<ChannelDefinition> channel(String name) {
        return Optional.ofNullable(channels.get(normalize(name)));
    }

    public boolean hasChannel(String name) {
        return channels.containsKey(normalize(name));
    }

    /**
     * Resolution order: the stored selection if it names a loaded channel, then
     * advanced-channels.default-channel (falling back to chat-radius.default-channel, then
     * "global"), which is written back and saved, then the first channel in config order, which is
     * not saved.
     */
    public String activeChannelName(Player player) {
        if (!isActive()) return "";
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        String selected = normalize(data.selectedChannel());
        if (!selected.isBlank() && channels.containsKey(selected)) return selected;

        String defaultChannel = normalize(plugin.getConfigManager().getConfig()
                .getString("advanced-channels.default-channel",
                        plugin.getConfigManager().getConfig().getString("chat-radius.default-channel", "global")));
        if (channels.containsKey(defaultChannel)) {
            data.selectedChannel(defaultChannel);
            plugin.getPlayerDataStore().save(player.getUniqueId());
            return defaultChannel;
        }
        return channels.keySet().stream().findFirst().orElse("");
    }

    public ChannelDefinition activeChannel(Player player) {
        return channel(activeChannelName(player)).orElse(null);
    }

    /**
     * Joining needs both the join and the listen permission. Selecting also turns listening on, so
     * the player hears the channel they speak in.
     */
    public SwitchResult selectChannel(Player player, String channelName) {
        ChannelDefinition channel = channel(channelName).orElse(null);
        if (channel == null) return SwitchResult.NOT_FOUND;
        if (!canJoin(player, channel)) return SwitchResult.NO_PERMISSION;

        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        data.selectedChannel(channel.name());
        data.setListeningChannel(channel.name(), true);
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return SwitchResult.OK;
    }

    public SwitchResult setListening(Player player, String channelName, boolean enabled) {
        ChannelDefinition channel = channel(channelName).orElse(null);
        if (channel == null) return SwitchResult.NOT_FOUND;
        // Turning listening off needs no permission, so a player can always leave.
        if (enabled && !canJoin(player, channel)) return SwitchResult.NO_PERMISSION;

        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        data.setListeningChannel(channel.name(), enabled);
        // If the player stops listening to their selected channel, the selection moves to another
        // channel, or to "" if none is left.
        if (!enabled && channel.name().equalsIgnoreCase(data.selectedChannel()))
            data.selectedChannel(defaultFallbackChannel(channel.name()));

        plugin.getPlayerDataStore().save(player.getUniqueId());
        return SwitchResult.OK;
    }

    /**
     * Example: "!" is bound to A and "!!" to B. For "!! hi", both match, the longer "!!" wins, and
     * "hi" is routed to B after stripping the prefix and leading spaces. When inactive, the
     * original message (possibly null) is returned with no channel and allowed true.
     */
    public RoutedMessage route(Player player, String message) {
        if (!isActive()) return new RoutedMessage(null, message, true);

        String input = message == null ? "" : message;
        ChannelDefinition matched = null;
        String matchedPrefix = "";
        for (ChannelDefinition channel : prefixChannels) {
            for (String prefix : channel.prefixBindings()) {
                // The strict greater-than means a later prefix of equal length never replaces an
                // earlier one, so among equal lengths the first in prefixChannels order wins.
                if (!prefix.isBlank() && prefix.length() > matchedPrefix.length()
                        && input.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))) {
                    matched = channel;
                    matchedPrefix = prefix;
                }
            }
        }
        if (matched != null) {
            String stripped = input.substring(matchedPrefix.length()).stripLeading();
            // allowed carries canSpeak; the message is still returned so the caller can decide
            // what to do with a refusal.
            return new RoutedMessage(matched, stripped, canSpeak(player, matched));
        }

        ChannelDefinition channel = activeChannel(player);
        if (channel == null) return new RoutedMessage(null, input, true);
        return new RoutedMessage(channel, input, canSpeak(player, channel));
    }

    public Collection<Audience> filterRecipients(Player sender, ChannelDefinition channel, Collection<Audience> originalRecipients) {
        // A new set is always returned, so the caller's collection is never modified here.
        if (!isActive() || channel == null) return new LinkedHashSet<>(originalRecipients);

        Collection<Audience> recipients = new LinkedHashSet<>();
        for (Audience audience : originalRecipients) {
            // Players must pass the permission, listening and range checks. Other audiences, such
            // as the console, are kept unless the channel is private.
            if (audience instanceof Player receiver) {
                if (!canListen(receiver, channel)) continue;
                if (!isListening(receiver, channel)) continue;
                if (!inRange(sender, receiver, channel)) continue;
                recipients.add(receiver);
            } else if (!channel.privateChannel()) {
                recipients.add(audience);
            }
        }

        // The sender is added even without listen permission; the set prevents a second entry.
        if (plugin.getConfigManager().getConfig().getBoolean("advanced-channels.sender-always-hears-self", true))
            recipients.add(sender);

        return recipients;
    }

    public void runSendActions(Player sender, ChannelDefinition channel, String message) {
        if (channel == null) return;
        String safeMessage = message == null ? "" : message;
        // Each command is scheduled on its own and run as the console. %message% is inserted as
        // the raw chat text: "/say %player% in %channel%" from Steve on local becomes "/say Steve
        // in local".
        for (String command : channel.sendCommands()) {
            if (command == null || command.isBlank()) continue;
            plugin.getSchedulerAdapter().run(() -> plugin.getServer().dispatchCommand(
                    plugin.getServer().getConsoleSender(),
                    command.replace("%player%", sender.getName())
                            .replace("%channel%", channel.name())
                            .replace("%message%", safeMessage)));
        }

        String sound = channel.sendSound();
        if (sound == null || sound.isBlank()) return;
        try {
            // The configured name is upper-cased to match a Sound constant, and an unknown name is
            // ignored. Volume and pitch are both 1.
            sender.playSound(sender.getLocation(), Sound.valueOf(sound.toUpperCase(Locale.ROOT)), 1f, 1f);
        } catch (IllegalArgumentException ignored) {}
    }

    public boolean isFunctionDisabled(ChannelDefinition channel, String functionName) {
        // The name is normalized to match the set, which normalizeList built the same way.
        return channel != null && channel.disabledFunctions().contains(normalize(functionName));
    }

    /**
     * Bindings from all channels flattened, with duplicates dropped while keeping first-seen
     * order.
     */
    public List<String> startupCommandBindings() {
        List<String> commands = new ArrayList<>();
        for (ChannelDefinition channel : channels.values()) commands.addAll(channel.commandBindings());
        return commands.stream().distinct().toList();
    }

    /**
     * If two channels bind the same command, the first in config order wins.
     */
    public Optional<String> channelForCommand(String commandName) {
        String normalized = normalize(commandName);
        return channels.values().stream()
                .filter(channel -> channel.commandBindings().contains(normalized))
                .map(ChannelDefinition::name)
                .findFirst();
    }

    private boolean canJoin(Player player, ChannelDefinition channel) {
        return hasPermission(player, channel.joinPermission()) && hasPermission(player, channel.listenPermission());
    }

    private boolean canSpeak(Player player, ChannelDefinition channel) {
        return hasPermission(player, channel.joinPermission()) && hasPermission(player, channel.speakPermission());
    }

    private boolean canListen(Player player, ChannelDefinition channel) {
        return hasPermission(player, channel.joinPermission()) && hasPermission(player, channel.listenPermission());
    }

    /**
     * A null or blank permission means the check passes for everyone.
     */
    private boolean hasPermission(Player player, String permission) {
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * The bypass permission or alwaysListen wins outright. Otherwise the receiver hears the
     * channel through an explicit listening flag, their current selection, or the channel's
     * default-listen setting.
     */
    private boolean isListening(Player receiver, ChannelDefinition channel) {
        if (receiver.hasPermission("axochat.channel.bypass") || channel.alwaysListen()) return true;
        PlayerData data = plugin.getPlayerDataStore().get(receiver.getUniqueId());
        return data.listensToChannel(channel.name()) || channel.name().equalsIgnoreCase(data.selectedChannel()) || channel.defaultListen();
    }

    private boolean inRange(Player sender, Player receiver, ChannelDefinition channel) {
        // The sender always hears themselves, so SELF only ever reaches the sender or bypass
        // holders.
        if (sender.equals(receiver) || receiver.hasPermission("axochat.channel.bypass")) return true;
        return switch (channel.range()) {
            case ALL -> true;
            case SINGLE_WORLD -> sender.getWorld().equals(receiver.getWorld());
            // Squared distances avoid a square root: radius 100 allows any squared distance up to
            // 10000, that is, within 100 blocks. The cast to double keeps a large radius from
            // overflowing int. A radius of zero or less lets nobody else hear.
            case DISTANCE -> sender.getWorld().equals(receiver.getWorld())
                    && channel.radius() > 0
                    && receiver.getLocation().distanceSquared(sender.getLocation()) <= (double) channel.radius() * channel.radius();
            case SELF -> sender.equals(receiver);
        };
    }

    /**
     * Unlike activeChannelName, this reads only advanced-channels.default-channel. Falls back to
     * the first other channel, or "" when the excluded one is the only channel.
     */
    private String defaultFallbackChannel(String excluded) {
        String configured = normalize(plugin.getConfigManager().getConfig()
                .getString("advanced-channels.default-channel", "global"));
        if (!configured.equals(excluded) && channels.containsKey(configured)) return configured;
        return channels.keySet().stream().filter(name -> !name.equals(excluded)).findFirst().orElse("");
    }

    /**
     * "single-world" becomes SINGLE_WORLD. An unknown value falls through to the radius rule: with
     * radius 100 and no use-chat-radius key the result is DISTANCE, and with radius -1 it is ALL.
     */
    private ChannelRange resolveRange(ConfigurationSection section, int radius) {
        String configured = section.getString("range", "");
        if (configured != null && !configured.isBlank()) {
            try {
                return ChannelRange.valueOf(configured.trim().toUpperCase(Locale.ROOT).replace("-", "_"));
            } catch (IllegalArgumentException ignored) {}
        }

        boolean useRadius = section.getBoolean("use-chat-radius", radius > 0);
        if (useRadius && radius > 0) return ChannelRange.DISTANCE;

        return ChannelRange.ALL;
    }

    private int legacyRadiusForChannel(FileConfiguration config, String channelName) {
        if ("global".equalsIgnoreCase(channelName)) return config.getInt("chat-radius.global-radius", -1);
        if ("local".equalsIgnoreCase(channelName)) return config.getInt("chat-radius.local-radius", 100);
        return config.getInt("chat-radius.fallback-radius", -1);
    }

    /**
     * Drops null and blank entries, trims, lower-cases and de-duplicates in order, so " !G " and
     * "!g" become one "!g".
     */
    private List<String> normalizeList(List<String> values) {
        if (values == null) return List.of();
        return values.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.trim().toLowerCase(Locale.ROOT))
                .distinct()
                .toList();
    }

    private Set<String> normalizeSet(List<String> values) {
        return new LinkedHashSet<>(normalizeList(values));
    }

    /**
     * Null becomes "", which matches no channel key unless a channel's name normalizes to "".
     */
    private String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null channel shows "-". Both the parsed component and the unparsed text are returned.
     */
    public ComponentText formatChannelName(ChannelDefinition channel, Player viewer) {
        String name = channel == null ? "-" : channel.displayName();
        return new ComponentText(MessageParser.parse(plugin, viewer, name), name);
    }

    public enum ChannelRange {
        ALL,
        SINGLE_WORLD,
        DISTANCE,
        SELF
    }

    public enum SwitchResult {
        OK,
        NOT_FOUND,
        NO_PERMISSION
    }

    /**
     * One loaded channel. name is the normalized map key and displayName is the raw config text.
     * The binding lists and disabled functions are normalized, while sendCommands keeps its config
     * text.
     */
    public record ChannelDefinition(String name, String displayName, String format, ChannelRange range, int radius,
                                    String joinPermission, String speakPermission, String listenPermission,
                                    boolean alwaysListen, boolean defaultListen, boolean privateChannel,
                                    List<String> prefixBindings, List<String> commandBindings,
                                    Set<String> disabledFunctions, List<String> sendCommands,
                                    String sendSound, boolean discordRelay) {}

    /**
     * message has any matched prefix removed; allowed is the sender's speak permission result.
     */
    public record RoutedMessage(ChannelDefinition channel, String message, boolean allowed) {}

    public record ComponentText(Component component, String plain) {}
}
