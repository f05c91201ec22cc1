/*
 * Expands a fixed set of chat tokens for a player into text, drawing rank, balance, playtime, kill
 * and death statistics, hearts and health from the server, LuckPerms, the economy held by the
 * dependency manager, and PlaceholderAPI. apply is the entry point: it checks each token and calls
 * the matching resolver only when that token is present. Resolvers fall back from a direct API, to
 * PlaceholderAPI, to a dash. The lifesteal placeholder list starts empty until reload fills it.
 */
package org.bralevan.axochat.service

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import me.clip.placeholderapi.PlaceholderAPI
import org.bralevan.axochat.AxoChat
import org.bukkit.Statistic
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Player

class ChatPlaceholderService(private val plugin: AxoChat) {

    /**
     * Volatile so a list swapped in by reload is seen by other threads calling resolveHearts;
     * reload replaces the whole copied list rather than changing it in place.
     */
    @Volatile
    private var lifestealPlaceholders = emptyList<String>()

    fun reload() {
        lifestealPlaceholders = java.util.List.copyOf(
            plugin.configManager.config
                .getStringList("hooks.lifesteal.placeholders")
        )
    }

    fun apply(player: Player?, input: String?): String {
        // Null input gives "", and input without a player or without any '%' comes back unchanged,
        // skipping every lookup.
        if (input.isNullOrEmpty() || player == null || !input.contains('%')) return input.orEmpty()

        var result = input
        // The three rank tokens share one resolveRank call, so the rank is looked up at most once
        // per apply.
        if (result.contains("%prefix%") || result.contains("%rank%") || result.contains("%axochat_rank%")) {
            val rank = resolveRank(player)
            result = result.replace("%prefix%", rank)
                .replace("%rank%", rank)
                .replace("%axochat_rank%", rank)
        }
        // Replacements run in sequence on the growing result, so a resolved value that itself
        // contains a later token, such as a prefix holding %axochat_balance%, is expanded too.
        if (result.contains("%axochat_balance%")) {
            result = result.replace("%axochat_balance%", resolveBalance(player))
        }
        if (result.contains("%axochat_playtime_hours%")) {
            result = result.replace("%axochat_playtime_hours%", resolvePlaytimeHours(player))
        }
        if (result.contains("%axochat_kills%")) {
            result = result.replace(
                "%axochat_kills%",
                player.getStatistic(Statistic.PLAYER_KILLS).toString(),
            )
        }
        if (result.contains("%axochat_deaths%")) {
            result = result.replace(
                "%axochat_deaths%",
                player.getStatistic(Statistic.DEATHS).toString(),
            )
        }
        if (result.contains("%axochat_hearts%")) {
            result = result.replace("%axochat_hearts%", resolveHearts(player))
        }
        if (result.contains("%axochat_health%")) {
            result = result.replace("%axochat_health%", formatDecimal(player.health))
        }
        if (result.contains("%axochat_max_health%")) {
            result = result.replace(
                "%axochat_max_health%",
                formatDecimal(resolveMaxHealth(player)),
            )
        }
        return result
    }

    /**
     * Order is LuckPerms prefix, then the prettified primary group, then PlaceholderAPI's
     * LuckPerms prefix, then "-".
     */
    fun resolveRank(player: Player): String {
        if (plugin.dependencyManager.hasLuckPerms()) {
            val luckPerms = plugin.dependencyManager.luckPerms!!
            val user = luckPerms.getPlayerAdapter(Player::class.java).getUser(player)
            if (user != null) {
                val metaData = user.cachedData.metaData
                val prefix = metaData.prefix
                if (!prefix.isNullOrBlank()) return prefix
                val group = user.primaryGroup
                if (!group.isNullOrBlank()) return prettifyGroup(group)
            }
        }
        if (plugin.dependencyManager.isPlaceholderApiAvailable()) {
            val placeholder = "%luckperms_prefix%"
            val resolved = PlaceholderAPI.setPlaceholders(player, placeholder)
            // An unhandled placeholder comes back unchanged, so equality means unresolved; an
            // empty resolved prefix is still returned.
            if (placeholder != resolved) return resolved
        }
        return NOT_AVAILABLE
    }

    fun resolveBalance(player: Player): String {
        val economy = plugin.dependencyManager.economy
        if (economy != null) {
            try {
                // A RuntimeException from the economy is swallowed so the PlaceholderAPI fallback
                // still runs.
                return economy.format(economy.getBalance(player))
            } catch (e: RuntimeException) {
            }
        }
        if (plugin.dependencyManager.isPlaceholderApiAvailable()) {
            // The formatted balance is tried before the raw one; the first that resolves wins.
            for (placeholder in listOf("%vault_eco_balance_formatted%", "%vault_eco_balance%")) {
                val resolved = PlaceholderAPI.setPlaceholders(player, placeholder)
                if (placeholder != resolved) return resolved
            }
        }
        return NOT_AVAILABLE
    }

    fun resolvePlaytimeHours(player: Player): String {
        // For example, 144000 ticks gives 2.0 hours, printed as "2".
        val ticks = resolvePlaytimeTicks(player)
        // 20 ticks per second, 72 000 ticks per hour
        return formatDecimal(ticks / 72_000.0)
    }

    fun resolveHearts(player: Player): String {
        if (plugin.dependencyManager.isPlaceholderApiAvailable()) {
            for (placeholder in lifestealPlaceholders) {
                val resolved = PlaceholderAPI.setPlaceholders(player, placeholder)
                // Blank results are skipped here, unlike in the rank and balance lookups, so the
                // next placeholder or the health fallback is used.
                if (placeholder != resolved && resolved.isNotBlank()) return resolved
            }
        }
        val maxHealth = resolveMaxHealth(player)
        // Two health points make one heart, so the default 20.0 gives "10".
        return formatDecimal(maxHealth / 2.0)
    }

    // The playtime statistic has a different name depending on the server version
    private fun resolvePlaytimeTicks(player: Player): Long {
        // Statistic.valueOf throws IllegalArgumentException for a name the enum lacks; if neither
        // name exists the result is 0 ticks.
        for (statisticName in listOf("PLAY_TIME", "PLAY_ONE_MINUTE")) {
            try {
                return player.getStatistic(Statistic.valueOf(statisticName)).toLong()
            } catch (e: IllegalArgumentException) {
            }
        }
        return 0L
    }

    private fun resolveMaxHealth(player: Player): Double {
        // Falls back to 20.0 when the player has no such attribute.
        return player.getAttribute(Attribute.MAX_HEALTH)?.value ?: 20.0
    }

    private fun prettifyGroup(group: String): String {
        if (group.isBlank()) return NOT_AVAILABLE
        val clean = group.replace('_', ' ').replace('-', ' ')
        // The non-blank check above keeps clean[0] in range; "vip_PLUS" becomes "Vip plus".
        return clean[0].uppercaseChar() + clean.substring(1).lowercase(Locale.ROOT)
    }
}

private const val NOT_AVAILABLE = "-"

/**
 * DecimalFormat is not thread-safe, so each thread gets its own instance. "#0.#" with US symbols
 * gives at most one decimal and a dot separator, rounding half-even: 12.34 becomes "12.3", 20.0
 * becomes "20".
 */
private val DECIMAL_FORMAT = ThreadLocal.withInitial {
    DecimalFormat("#0.#", DecimalFormatSymbols.getInstance(Locale.US))
}

private fun formatDecimal(value: Double): String = DECIMAL_FORMAT.get().format(value)
