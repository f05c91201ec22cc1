/*
 * Registers with PlaceholderAPI under the identifier axochat and answers placeholder requests by
 * lowercasing the parameter and dispatching on it. Four names go to the plugin's chat placeholder
 * service, while kills and deaths are read straight from the player's Bukkit statistics. Author
 * and version come from the plugin description. persist returning true keeps the expansion
 * registered across PlaceholderAPI reloads.
 */
package org.bralevan.axochat.placeholder;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Exposes AxoChat placeholders through PlaceholderAPI.
 */
public final class AxoChatPlaceholderExpansion extends PlaceholderExpansion {
    private final AxoChat plugin;

    public AxoChatPlaceholderExpansion(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "axochat";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", this.plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // With no player there is nothing to look up, so an empty string is returned rather than
        // null.
        if (player == null) {
            return "";
        }
        // Matching ignores case through the default locale, so a parameter of Kills resolves like
        // kills.
        return switch (params.toLowerCase()) {
            case "rank" -> this.plugin.getChatPlaceholderService().resolveRank(player);
            case "balance" -> this.plugin.getChatPlaceholderService().resolveBalance(player);
            case "playtime_hours" -> this.plugin.getChatPlaceholderService().resolvePlaytimeHours(player);
            case "hearts" -> this.plugin.getChatPlaceholderService().resolveHearts(player);
            case "kills" -> Integer.toString(player.getStatistic(Statistic.PLAYER_KILLS));
            case "deaths" -> Integer.toString(player.getStatistic(Statistic.DEATHS));
            // A null result tells PlaceholderAPI the parameter is unknown, so the placeholder text
            // is left as is.
            default -> null;
        };
    }
}
