/*
 * Decides whether a player's chat message is blocked because too large a share of its characters
 * fall outside a configured whitelist. The constructor calls reload, which compiles the whitelist
 * into a pattern. check uses that pattern as a fast path, then counts the offending characters and
 * compares their percentage with a sensitivity threshold. A blocked message adds to the player's
 * warning count in chatManager, runs console commands once that count is used up, and can alert
 * staff. Every setting is read from config on each call, except the pattern, which changes only on
 * reload.
 */
package org.bralevan.axochat.feature.moderation.unicode

import java.util.Locale
import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.Bukkit
import org.bukkit.entity.Player

class LegacyAntiUnicodeService(private val plugin: AxoChat) {

    private lateinit var allowedPattern: Pattern

    init {
        reload()
    }

    fun reload() {
        val whitelist = plugin.configManager.config
            .getString("anti-unicode.whitelist", DEFAULT_WHITELIST)!!
        // Pattern.quote keeps whitelist characters such as '.', '?' and '!' literal inside the
        // class, and the trailing * lets an empty message match.
        allowedPattern = Pattern.compile("[" + Pattern.quote(whitelist) + "]*")
    }

    fun check(player: Player, message: String?): AntiUnicodeDecision {
        if (player.hasPermission("axochat.unicode.bypass")) {
            return AntiUnicodeDecision.allow()
        }

        // A null message becomes empty, which the pattern matches, so it is allowed.
        val rawMessage = message ?: ""
        if (allowedPattern.matcher(rawMessage).matches()) {
            return AntiUnicodeDecision.allow()
        }

        var nonWhitelistChars = 0L
        // Counts UTF-16 units, so an emoji outside the Basic Multilingual Plane adds two to both
        // the count and the length.
        for (character in rawMessage.toCharArray()) {
            if (!isWhitelisted(character)) {
                nonWhitelistChars++
            }
        }

        // Reached when the whitelist in config accepts text that the compiled pattern rejected, as
        // after a config change without reload.
        if (nonWhitelistChars == 0L) {
            return AntiUnicodeDecision.allow()
        }

        val percentage = (nonWhitelistChars.toDouble() / rawMessage.length) * 100.0
        val sensitivity = plugin.configManager.config.getString("anti-unicode.sensitivity", "normal")!!
        val threshold = getThreshold(sensitivity)

        // The bound is inclusive. "hola☺" has 1 of 5 chars outside the default whitelist, which is
        // 20%, so it passes even the strict default of 20.
        if (percentage <= threshold) {
            return AntiUnicodeDecision.allow()
        }

        val warnings = plugin.chatManager.getUnicodeWarnings(player.uniqueId)
        val maxWarnings = plugin.configManager.config.getInt("anti-unicode.max-warnings", 3)
        var warningMessage: String? = null

        // Below max-warnings, a warning is recorded and its text returned. Otherwise the count is
        // cleared and each run-commands entry is sent to the console with %player% replaced, and
        // the message is left null.
        if (warnings < maxWarnings) {
            plugin.chatManager.addUnicodeWarning(player.uniqueId)
            warningMessage = plugin.configManager.config.getString(
                "anti-unicode.warning-message",
                "<red>Tu mensaje contiene demasiados caracteres no permitidos.</red>"
            )
        } else {
            plugin.chatManager.clearUnicodeWarnings(player.uniqueId)
            val commands = plugin.configManager.config.getStringList("anti-unicode.run-commands")
            for (command in commands) {
                plugin.schedulerAdapter.run { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.name)) }
            }
        }

        if (plugin.configManager.config.getBoolean("anti-unicode.notify-staff", false)) {
            val percentText = String.format(Locale.getDefault(), "%.2f", percentage)
            val notifyMessage = "<red>[Anti-Unicode]</red> <yellow>${player.name} ha intentado usar caracteres no permitidos ($percentText%): ${escapeTags(rawMessage)}</yellow>"
            for (online in Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("axochat.unicode.notify")) {
                    Text.send(online, MessageParser.parse(plugin, notifyMessage))
                }
            }
        }

        return AntiUnicodeDecision.block(warningMessage)
    }

    private fun escapeTags(text: String): String {
        // Backslashes are escaped first so the ones added before '<' are not doubled, keeping
        // player text literal for MessageParser.
        return text.replace("\\", "\\\\").replace("<", "\\<")
    }

    private fun isWhitelisted(character: Char): Boolean {
        val whitelist = plugin.configManager.config.getString(
            "anti-unicode.whitelist",
            DEFAULT_WHITELIST
        )!!
        return whitelist.indexOf(character) != -1
    }

    private fun getThreshold(sensitivity: String): Double {
        // Any value other than strict or relaxed, in any case, falls back to the normal threshold.
        return when (sensitivity.lowercase(Locale.getDefault())) {
            "strict" -> plugin.configManager.config.getDouble("anti-unicode.thresholds.strict", 20.0)
            "relaxed" -> plugin.configManager.config.getDouble("anti-unicode.thresholds.relaxed", 60.0)
            else -> plugin.configManager.config.getDouble("anti-unicode.thresholds.normal", 40.0)
        }
    }

    companion object {
        private const val DEFAULT_WHITELIST =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 áéíóúñ¿¡!?.,_"
    }
}
