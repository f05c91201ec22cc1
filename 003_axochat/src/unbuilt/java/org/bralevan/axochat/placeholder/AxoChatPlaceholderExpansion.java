/*
 * Exposes chat data to PlaceholderAPI under the "axochat" prefix. Text after the prefix picks the
 * value: rank, balance, playtime hours and hearts come from the plugin's chat placeholder service,
 * while kills and deaths are read straight from the player's Bukkit statistics.
 */
package org.bralevan.axochat.placeholder;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class AxoChatPlaceholderExpansion extends PlaceholderExpansion {

    private final AxoChat plugin;

    public AxoChatPlaceholderExpansion(final AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "axochat";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", this.plugin.getPluginMeta().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads its expansions,
     * so nothing here has to register it again.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(final Player player, @NotNull final String params) {
        // A request with no player, such as from the console, gets an empty string rather than a
        // lookup.
        if (player == null) {
            return "";
        }

        // Matching ignores case and uses Locale.ROOT, so "KILLS" resolves like "kills" whatever
        // the server locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "rank" -> this.plugin.getChatPlaceholderService().resolveRank(player);
            case "balance" -> this.plugin.getChatPlaceholderService().resolveBalance(player);
            case "playtime_hours" -> this.plugin.getChatPlaceholderService().resolvePlaytimeHours(player);
            case "hearts" -> this.plugin.getChatPlaceholderService().resolveHearts(player);
            case "kills" -> Integer.toString(player.getStatistic(Statistic.PLAYER_KILLS));
            case "deaths" -> Integer.toString(player.getStatistic(Statistic.DEATHS));
            // Null tells PlaceholderAPI the placeholder is unknown, which differs from the empty
            // string above.
            default -> null;
        };
    }
}
