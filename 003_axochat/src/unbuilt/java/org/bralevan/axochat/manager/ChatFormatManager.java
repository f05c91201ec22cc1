/*
 * Picks the chat format for a player by trying, in order, a per-world format, the format of the
 * player's active channel, a matching configured group entry and the global format, and returns
 * the winning text with its source and key. reload() reads the global format and the group entries
 * from the plugin config into volatile fields, building the group map in full before swapping it
 * in. Until reload() runs, resolve() sees the fallback format and no groups. Group matching asks
 * LuckPerms for the player's primary and inherited groups on every call and ranks matching entries
 * by priority, then match specificity, then declaration order.
 */
package org.bralevan.axochat.manager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.listener.PerWorldChatListener;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Resolves the final chat format used by the actual chat pipeline.
 *
 * Priority:
 * 1. Per-world override
 * 2. Active channel override
 * 3. LuckPerms group override
 * 4. Global fallback
 */
public final class ChatFormatManager {

    /**
     * Records which step of resolve() produced the format.
     */
    public enum FormatSource {
        GLOBAL,
        GROUP,
        CHANNEL,
        PER_WORLD
    }

    public enum GroupMatchMode {
        PRIMARY("primary"),
        INHERITED("inherited"),
        PERMISSION("permission");

        private final String configValue;

        GroupMatchMode(String configValue) {
            this.configValue = configValue;
        }

        public String configValue() {
            return configValue;
        }

        /**
         * Trims and ignores case, so " Inherited " gives INHERITED. Null, blank or unknown text
         * falls back to PRIMARY, and readGroupFormat compares back against the result to flag
         * unknown values.
         */
        private static GroupMatchMode fromConfig(String value) {
            if (!isPresent(value)) {
                return PRIMARY;
            }

            for (GroupMatchMode mode : values()) {
                if (mode.configValue.equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
            return PRIMARY;
        }
    }

    /**
     * The key is the per-world group key, the active channel name or the group key, and it is null
     * for the global format.
     */
    public record ResolvedChatFormat(String format, FormatSource source, String key) {
    }

    /**
     * A null priority means the player's LuckPerms weight for this key is used instead.
     */
    public record ConfiguredGroupFormat(
            String key,
            String format,
            Integer priority,
            GroupMatchMode matchMode,
            String permission,
            boolean validMatchMode,
            String path
    ) {
    }

    /**
     * Used when the config is null or when neither global path holds a non-blank string.
     */
    private static final String FALLBACK_FORMAT = "<gray>%player_name% » %message%</gray>";

    private final AxoChat plugin;
    /**
     * reload() replaces the whole unmodifiable map, so a resolve() on another thread sees either
     * the old set of groups or the new one, never a half-built one.
     */
    private volatile Map<String, ConfiguredGroupFormat> configuredGroups = Map.of();
    private volatile String globalFormat = FALLBACK_FORMAT;
    /**
     * Holds the config path that supplied globalFormat, or "fallback".
     */
    private volatile String globalFormatPath = "Chat.Format";

    public ChatFormatManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // A missing config resets all three fields rather than keeping stale values.
        if (config == null) {
            this.globalFormat = FALLBACK_FORMAT;
            this.globalFormatPath = "fallback";
            this.configuredGroups = Map.of();
            return;
        }

        // "Chat.Format" is checked before "chat.format", and a blank value counts as missing.
        ConfigValue configuredGlobal = firstString(config, FALLBACK_FORMAT, "Chat.Format", "chat.format");
        this.globalFormat = configuredGlobal.value();
        this.globalFormatPath = configuredGlobal.path();

        Map<String, ConfiguredGroupFormat> loadedGroups = new LinkedHashMap<>();
        // Keys are normalized, so the same group under several spellings collapses to one entry.
        // put keeps the first insertion position but takes the later value: "VIP" under
        // chat.groups and "vip" under Chat.Groups become one "vip" entry, ranked at the earlier
        // position but using the Chat.Groups format.
        loadGroupFormats(config.getConfigurationSection("chat.groups"), "chat.groups", loadedGroups);
        loadGroupFormats(config.getConfigurationSection("chat.Groups"), "chat.Groups", loadedGroups);
        loadGroupFormats(config.getConfigurationSection("Chat.Groups"), "Chat.Groups", loadedGroups);
        this.configuredGroups = Collections.unmodifiableMap(loadedGroups);
    }

    /**
     * A null player skips every override and gets the global format.
     */
    public ResolvedChatFormat resolve(Player player) {
        if (player == null) {
            return new ResolvedChatFormat(globalFormat, FormatSource.GLOBAL, null);
        }

        // A per-world format wins even over an active channel. A blank result falls through to the
        // next step.
        String perWorldFormat = PerWorldChatListener.resolveFormat(plugin, player);
        if (isPresent(perWorldFormat)) {
            String groupKey = PerWorldChatListener.resolveGroupKey(plugin, player.getWorld().getName());
            return new ResolvedChatFormat(perWorldFormat, FormatSource.PER_WORLD, groupKey);
        }

        String channelFormat = resolveChannelFormat(player);
        if (isPresent(channelFormat)) {
            return new ResolvedChatFormat(
                channelFormat,
                FormatSource.CHANNEL,
                ChannelCommand.getActiveChannel(plugin, player.getUniqueId())
            );
        }

        // Only reached when neither a per-world format nor a channel format applies.
        ConfiguredGroupFormat matchedGroup = resolveConfiguredGroup(player);
        if (matchedGroup != null) {
            return new ResolvedChatFormat(matchedGroup.format(), FormatSource.GROUP, matchedGroup.key());
        }

        return new ResolvedChatFormat(globalFormat, FormatSource.GLOBAL, null);
    }

    public String resolveFormat(Player player) {
        return resolve(player).format();
    }

    public void clearCache() {
        // Formats are resolved against live LuckPerms data on every call, so there is nothing to cache.
    }

    public String getGlobalFormat() {
        return globalFormat;
    }

    public String getGlobalFormatPath() {
        return globalFormatPath;
    }

    /**
     * Builds a copy that maps each normalized key to its format text, in load order.
     */
    public Map<String, String> getGroupFormats() {
        Map<String, String> formats = new LinkedHashMap<>();
        configuredGroups.forEach((key, value) -> formats.put(key, value.format()));
        return Collections.unmodifiableMap(formats);
    }

    public Map<String, ConfiguredGroupFormat> getConfiguredGroups() {
        return configuredGroups;
    }

    public int getConfiguredGroupCount() {
        return configuredGroups.size();
    }

    public boolean hasConfiguredGroups() {
        return !configuredGroups.isEmpty();
    }

    /**
     * True when any entry uses PRIMARY or INHERITED, since only permission entries work without
     * LuckPerms. An empty map gives false.
     */
    public boolean requiresLuckPermsForConfiguredGroups() {
        return configuredGroups.values().stream()
            .anyMatch(group -> group.matchMode() != GroupMatchMode.PERMISSION);
    }

    /**
     * Each matching entry becomes a candidate, and the best candidate's entry is returned.
     * Example: "default" (PRIMARY, priority 5) and "vip" (INHERITED, priority 10) both match, so
     * vip wins on priority. If both had priority 10, default would win on specificity, 3 against
     * 1.
     */
    private ConfiguredGroupFormat resolveConfiguredGroup(Player player) {
        if (configuredGroups.isEmpty()) {
            return null;
        }

        // Fetched once per call, before the loop, even if every entry is permission-based.
        LuckPermsGroupContext luckPermsGroups = resolveLuckPermsGroups(player);
        GroupCandidate bestMatch = null;
        int declarationOrder = 0;

        for (ConfiguredGroupFormat group : configuredGroups.values()) {
            GroupMatch match = matches(player, group, luckPermsGroups);
            if (!match.matches()) {
                // Counted on skips too, so declarationOrder is the entry's position in the map.
                declarationOrder++;
                continue;
            }

            // An explicit priority, including 0, beats weight lookup. Without one, the weight of
            // an inherited group with this key is used, or 0 if there is none.
            int effectivePriority = group.priority() != null
                ? group.priority()
                : luckPermsGroups.weight(group.key());
            GroupCandidate candidate = new GroupCandidate(
                group,
                effectivePriority,
                match.specificity(),
                declarationOrder
            );

            // A later candidate replaces the current best only if it is strictly better, so on a
            // full tie the earlier entry stays.
            if (bestMatch == null || candidate.isBetterThan(bestMatch)) {
                bestMatch = candidate;
            }

            declarationOrder++;
        }

        return bestMatch == null ? null : bestMatch.group();
    }

    /**
     * Specificity ranks how the entry matched: 3 for PRIMARY, 2 for INHERITED through the primary
     * group, 1 for INHERITED through inheritance and 0 for PERMISSION. A PERMISSION entry with no
     * permission set never matches.
     */
    private GroupMatch matches(Player player, ConfiguredGroupFormat group, LuckPermsGroupContext luckPermsGroups) {
        return switch (group.matchMode()) {
            case PRIMARY -> new GroupMatch(group.key().equals(luckPermsGroups.primaryGroup()), 3);
            case INHERITED -> {
                boolean primary = group.key().equals(luckPermsGroups.primaryGroup());
                yield new GroupMatch(
                    primary || luckPermsGroups.inheritedGroupWeights().containsKey(group.key()),
                    primary ? 2 : 1
                );
            }
            case PERMISSION -> new GroupMatch(
                isPresent(group.permission()) && player.hasPermission(group.permission()),
                0
            );
        };
    }

    /**
     * Returns an empty context, with primary "" and no inherited groups, when there is no
     * dependency manager, LuckPerms is absent, no user is found or the lookup throws. In that case
     * only PERMISSION entries can match.
     */
    private LuckPermsGroupContext resolveLuckPermsGroups(Player player) {
        if (player == null
            || plugin.getDependencyManager() == null
            || !plugin.getDependencyManager().hasLuckPerms()) {
            return LuckPermsGroupContext.empty();
        }

        try {
            User user = plugin.getDependencyManager().getLuckPerms().getUserManager().getUser(player.getUniqueId());
            if (user == null) {
                // Falls back to the player adapter when the user manager has no loaded user for
                // this UUID.
                user = plugin.getDependencyManager().getLuckPerms().getPlayerAdapter(Player.class).getUser(player);
            }
            if (user == null) {
                return LuckPermsGroupContext.empty();
            }

            // Group names are normalized the same way as config keys, so the equals checks in
            // matches() line up.
            String primaryGroup = normalizeGroupKey(user.getPrimaryGroup());
            Map<String, Integer> inheritedGroupWeights = new LinkedHashMap<>();
            for (Group inheritedGroup : user.getInheritedGroups(user.getQueryOptions())) {
                inheritedGroupWeights.put(
                    normalizeGroupKey(inheritedGroup.getName()),
                    inheritedGroup.getWeight().orElse(0)
                );
            }

            return new LuckPermsGroupContext(primaryGroup, Collections.unmodifiableMap(inheritedGroupWeights));
        } catch (RuntimeException exception) {
            plugin.getLogger().log(
                Level.FINE,
                "No se pudieron resolver los grupos de " + player.getName(),
                exception
            );
            return LuckPermsGroupContext.empty();
        }
    }

    /**
     * Returns null unless the channel system is active, the player has an active channel and
     * channels.<name>.format is non-blank, so resolve() falls through to group matching.
     */
    private String resolveChannelFormat(Player player) {
        if (!ChannelCommand.isChannelSystemActive(plugin)) {
            return null;
        }

        String activeChannel = ChannelCommand.getActiveChannel(plugin, player.getUniqueId());
        if (activeChannel == null) {
            return null;
        }

        String channelFormat = plugin.getConfigManager()
            .getConfig()
            .getString("channels." + activeChannel + ".format");
        return isPresent(channelFormat) ? channelFormat : null;
    }

    /**
     * Reads only the top-level keys of the section. A missing section adds nothing.
     */
    private void loadGroupFormats(
        ConfigurationSection section,
        String sectionPath,
        Map<String, ConfiguredGroupFormat> target
    ) {
        if (section == null) {
            return;
        }

        for (String rawGroupKey : section.getKeys(false)) {
            String groupKey = normalizeGroupKey(rawGroupKey);
            ConfiguredGroupFormat group = readGroupFormat(section, sectionPath, rawGroupKey, groupKey);
            if (group != null) {
                target.put(groupKey, group);
            }
        }
    }

    /**
     * Accepts two shapes. A plain string value becomes a PRIMARY entry with no priority or
     * permission. A subsection needs a non-blank Format or format, and without one the entry is
     * dropped.
     */
    private ConfiguredGroupFormat readGroupFormat(
        ConfigurationSection section,
        String sectionPath,
        String rawGroupKey,
        String groupKey
    ) {
        String path = sectionPath + "." + rawGroupKey;
        ConfigurationSection groupSection = section.getConfigurationSection(rawGroupKey);
        if (groupSection == null) {
            String format = section.getString(rawGroupKey);
            return isPresent(format)
                ? new ConfiguredGroupFormat(groupKey, format, null, GroupMatchMode.PRIMARY, null, true, path)
                : null;
        }

        // For each setting, the capitalized key is checked before the lowercase one.
        String format = firstPresentString(groupSection, "Format", "format");
        if (!isPresent(format)) {
            return null;
        }

        Integer priority = firstInteger(groupSection, "Priority", "priority");
        String rawMatchMode = firstPresentString(groupSection, "Match", "match");
        GroupMatchMode matchMode = GroupMatchMode.fromConfig(rawMatchMode);
        String permission = firstPresentString(groupSection, "Permission", "permission");
        // Invalid only when a Match value was given and does not equal, ignoring case, the mode it
        // resolved to. For example, "rank" resolves to PRIMARY and is flagged.
        boolean validMatchMode = !isPresent(rawMatchMode)
            || matchMode.configValue().equalsIgnoreCase(rawMatchMode);

        return new ConfiguredGroupFormat(
            groupKey,
            format,
            priority,
            matchMode,
            permission,
            validMatchMode,
            path
        );
    }

    private String firstPresentString(ConfigurationSection section, String... paths) {
        for (String path : paths) {
            String value = section.getString(path);
            if (isPresent(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * contains() is checked so that an explicit 0 stays a priority, while an absent key gives null
     * and the LuckPerms weight is used.
     */
    private Integer firstInteger(ConfigurationSection section, String... paths) {
        for (String path : paths) {
            if (section.contains(path)) {
                return section.getInt(path);
            }
        }
        return null;
    }

    /**
     * Returns the path that supplied the value along with the value, so reload() can report where
     * the global format came from.
     */
    private ConfigValue firstString(
        FileConfiguration config,
        String fallback,
        String... paths
    ) {
        for (String path : paths) {
            String value = config.getString(path);
            if (isPresent(value)) {
                return new ConfigValue(path, value);
            }
        }
        return new ConfigValue("fallback", fallback);
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " VIP " matches "vip" regardless of the server
     * locale. Null becomes "".
     */
    private String normalizeGroupKey(String groupKey) {
        return groupKey == null
            ? ""
            : groupKey.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    private record ConfigValue(String path, String value) {
    }

    private record LuckPermsGroupContext(String primaryGroup, Map<String, Integer> inheritedGroupWeights) {
        private static LuckPermsGroupContext empty() {
            return new LuckPermsGroupContext("", Map.of());
        }

        /**
         * Gives 0 for a group the player does not inherit or that has no weight set.
         */
        private int weight(String groupKey) {
            return inheritedGroupWeights.getOrDefault(groupKey, 0);
        }
    }

    private record GroupMatch(boolean matches, int specificity) {
    }

    private record GroupCandidate(
        ConfiguredGroupFormat group,
        int effectivePriority,
        int specificity,
        int declarationOrder
    ) {
        /**
         * Compares higher effective priority first, then higher specificity, then the earlier
         * declaration.
         */
        private boolean isBetterThan(GroupCandidate other) {
            if (effectivePriority != other.effectivePriority) {
                return effectivePriority > other.effectivePriority;
            }
            if (specificity != other.specificity) {
                return specificity > other.specificity;
            }
            return declarationOrder < other.declarationOrder;
        }
    }
}
