/*
 * Expands a fixed set of %...% tokens in chat text for one player: rank, balance, playtime, kills,
 * deaths, hearts, health and max health. apply checks for each token before it computes a value,
 * so the LuckPerms, Vault, PlaceholderAPI and statistic lookups run only when the token is
 * present. Rank and balance try an API first, then PlaceholderAPI, and return "-" when nothing
 * resolves. The lifesteal placeholder list stays empty until reload() runs, and until then hearts
 * are always derived from max health.
 */
package org.bralevan.axochat.service;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.milkbowl.vault.economy.Economy;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Statistic;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;

public final class ChatPlaceholderService {

    /**
     * One instance per thread, because DecimalFormat is not thread-safe. US symbols force a dot
     * separator, and "#0.#" keeps at most one fraction digit, so 7.0 becomes "7" and 10.5 stays
     * "10.5".
     */
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = ThreadLocal.withInitial(
            () -> new DecimalFormat("#0.#", DecimalFormatSymbols.getInstance(Locale.US))
    );
    private static final String NOT_AVAILABLE = "-";

    private final AxoChat plugin;
    /**
     * Volatile so that a reload on one thread is seen by chat threads. The list is replaced whole
     * with an immutable copy and is never mutated in place.
     */
    private volatile List<String> lifestealPlaceholders = List.of();

    public ChatPlaceholderService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run after the config is loaded; later config edits have no effect until it is called
     * again.
     */
    public void reload() {
        this.lifestealPlaceholders = List.copyOf(
                plugin.getConfigManager().getConfig().getStringList("hooks.lifesteal.placeholders")
        );
    }

    public String apply(Player player, String input) {
        // Null input becomes "", and empty input or a null player returns the input unchanged.
        if (input == null || input.isEmpty() || player == null) {
            return input == null ? "" : input;
        }
        // Fast path: text with no '%' cannot contain any token.
        if (input.indexOf('%') == -1) {
            return input;
        }

        String resolved = input;

        // All three rank tokens share a single rank lookup.
        if (resolved.contains("%prefix%") || resolved.contains("%rank%") || resolved.contains("%axochat_rank%")) {
            String rank = resolveRank(player);
            resolved = resolved.replace("%prefix%", rank)
                    .replace("%rank%", rank)
                    .replace("%axochat_rank%", rank);
        }
        if (resolved.contains("%axochat_balance%")) {
            resolved = resolved.replace("%axochat_balance%", resolveBalance(player));
        }
        if (resolved.contains("%axochat_playtime_hours%")) {
            resolved = resolved.replace("%axochat_playtime_hours%", resolvePlaytimeHours(player));
        }
        if (resolved.contains("%axochat_kills%")) {
            resolved = resolved.replace("%axochat_kills%", Integer.toString(player.getStatistic(Statistic.PLAYER_KILLS)));
        }
        if (resolved.contains("%axochat_deaths%")) {
            resolved = resolved.replace("%axochat_deaths%", Integer.toString(player.getStatistic(Statistic.DEATHS)));
        }
        if (resolved.contains("%axochat_hearts%")) {
            resolved = resolved.replace("%axochat_hearts%", resolveHearts(player));
        }
        if (resolved.contains("%axochat_health%")) {
            resolved = resolved.replace("%axochat_health%", formatDecimal(player.getHealth()));
        }
        if (resolved.contains("%axochat_max_health%")) {
            resolved = resolved.replace("%axochat_max_health%", formatDecimal(resolveMaxHealth(player)));
        }

        return resolved;
    }

    /**
     * Lookup order is the LuckPerms prefix, then the prettified primary group, then
     * PlaceholderAPI's %luckperms_prefix%, and finally "-".
     */
    public String resolveRank(Player player) {
        if (plugin.getDependencyManager().hasLuckPerms()) {
            User user = plugin.getDependencyManager().getLuckPerms()
                    .getPlayerAdapter(Player.class)
                    .getUser(player);
            if (user != null) {
                CachedMetaData metaData = user.getCachedData().getMetaData();
                if (metaData.getPrefix() != null && !metaData.getPrefix().isBlank()) {
                    return metaData.getPrefix();
                }
                if (user.getPrimaryGroup() != null && !user.getPrimaryGroup().isBlank()) {
                    return prettifyGroup(user.getPrimaryGroup());
                }
            }
        }

        if (plugin.getDependencyManager().isPlaceholderApiAvailable()) {
            String resolved = PlaceholderAPI.setPlaceholders(player, "%luckperms_prefix%");
            // PlaceholderAPI returns the text unchanged when no expansion handles it, so equality
            // means the value was not resolved.
            if (!"%luckperms_prefix%".equals(resolved)) {
                return resolved;
            }
        }

        return NOT_AVAILABLE;
    }

    /**
     * Uses the Vault economy first. A RuntimeException from the provider falls through to
     * PlaceholderAPI, which tries the formatted balance before the raw one.
     */
    public String resolveBalance(Player player) {
        Economy economy = plugin.getDependencyManager().getEconomy();
        if (economy != null) {
            try {
                return economy.format(economy.getBalance(player));
            } catch (RuntimeException ignored) {
                // Continue with additional fallbacks.
            }
        }

        if (plugin.getDependencyManager().isPlaceholderApiAvailable()) {
            for (String placeholder : List.of("%vault_eco_balance_formatted%", "%vault_eco_balance%")) {
                String resolved = PlaceholderAPI.setPlaceholders(player, placeholder);
                if (!placeholder.equals(resolved)) {
                    return resolved;
                }
            }
        }

        return NOT_AVAILABLE;
    }

    public String resolvePlaytimeHours(Player player) {
        long ticks = resolvePlaytimeTicks(player);
        // There are 72000 ticks in an hour (20 per second × 3600), so 108000 ticks become "1.5".
        return formatDecimal(ticks / 72000.0D);
    }

    /**
     * The first configured lifesteal placeholder that resolves to non-blank text wins. Otherwise
     * hearts are max health halved, so 20 health gives "10".
     */
    public String resolveHearts(Player player) {
        if (plugin.getDependencyManager().isPlaceholderApiAvailable()) {
            for (String placeholder : lifestealPlaceholders) {
                String resolved = PlaceholderAPI.setPlaceholders(player, placeholder);
                if (!placeholder.equals(resolved) && !resolved.isBlank()) {
                    return resolved;
                }
            }
        }
        return formatDecimal(resolveMaxHealth(player) / 2.0D);
    }

    /**
     * Statistic.valueOf throws IllegalArgumentException for an enum name that does not exist, so
     * the method tries each name in turn. If neither exists it returns 0, and playtime shows "0".
     */
    private long resolvePlaytimeTicks(Player player) {
        for (String statisticName : List.of("PLAY_TIME", "PLAY_ONE_MINUTE")) {
            try {
                return player.getStatistic(Statistic.valueOf(statisticName));
            } catch (IllegalArgumentException ignored) {
                // Different Minecraft/server versions use different statistic names.
            }
        }
        return 0L;
    }

    private double resolveMaxHealth(Player player) {
        // A missing attribute falls back to 20, the vanilla player maximum.
        if (player.getAttribute(Attribute.MAX_HEALTH) == null) {
            return 20.0D;
        }
        return player.getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    private static String formatDecimal(double value) {
        return DECIMAL_FORMAT.get().format(value);
    }

    /**
     * Underscores and hyphens become spaces, the first character is upper-cased and the rest
     * lower-cased, so "vip_PLUS" becomes "Vip plus". The blank check protects charAt(0).
     */
    private String prettifyGroup(String group) {
        if (group.isBlank()) {
            return NOT_AVAILABLE;
        }
        String normalized = group.replace('_', ' ').replace('-', ' ');
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1).toLowerCase(Locale.ROOT);
    }
}
