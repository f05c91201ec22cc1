/*
 * Front for chat format resolution: each lookup, reload, cache and configuration query forwards to
 * a single ChatFormatResolver created from the plugin. It also declares the value types that
 * resolution works with: which layer supplied a format, how a group is matched, a resolved format
 * with its source and key, and one configured group's settings.
 */
package org.bralevan.axochat.manager;

import java.util.Map;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;

public final class ChatFormatManager {

    private static final String FALLBACK_FORMAT = "<gray>%player_name% » %message%</gray>";

    private final ChatFormatResolver resolver;

    public ChatFormatManager(AxoChat plugin) {
        this.resolver = new ChatFormatResolver(plugin);
    }

    public void reload() {
        resolver.reload();
    }

    public ResolvedChatFormat resolve(Player player) {
        return resolver.resolve(player);
    }

    public String resolveFormat(Player player) {
        return resolver.resolveFormat(player);
    }

    public void clearCache() {
        resolver.clearCache();
    }

    public String getGlobalFormat() {
        return resolver.getGlobalFormat();
    }

    public String getGlobalFormatPath() {
        return resolver.getGlobalFormatPath();
    }

    public Map<String, String> getGroupFormats() {
        return resolver.getGroupFormats();
    }

    public Map<String, ConfiguredGroupFormat> getConfiguredGroups() {
        return resolver.getConfiguredGroups();
    }

    public int getConfiguredGroupCount() {
        return resolver.getConfiguredGroupCount();
    }

    public boolean hasConfiguredGroups() {
        return resolver.hasConfiguredGroups();
    }

    public boolean requiresLuckPermsForConfiguredGroups() {
        return resolver.requiresLuckPermsForConfiguredGroups();
    }

    /**
     * Null or whitespace-only text counts as absent; for example "  " is not present.
     */
    private static boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Names the layer a resolved format came from, carried in ResolvedChatFormat.source.
     */
    public enum FormatSource {
        GLOBAL,
        GROUP,
        CHANNEL,
        PER_WORLD
    }

    /**
     * Each mode carries the lowercase string that identifies it in configuration.
     */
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
         * Case-insensitive after trimming: " Inherited " gives INHERITED, while null, blank or
         * unknown text such as "rank" falls back to PRIMARY.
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
     * A resolved format together with the layer that supplied it and the key it was found under.
     */
    public record ResolvedChatFormat(String format, FormatSource source, String key) {
    }

    /**
     * One configured group's settings; priority is boxed and may be null.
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
}
