/*
 * Scans every string value in the plugin's main configuration files, and in the language files
 * when a language manager exists, for %token% placeholders. The other members are small text
 * helpers used by diagnostic checks. collectStrings walks sections recursively and passes YAML
 * lists and maps to collectListStrings and collectMapStrings, which call each other for nested
 * data. Non-string scalars such as numbers and booleans are ignored.
 */
package org.bralevan.axochat.diagnostic

import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration

object DiagnosticsTextService {
    /**
     * A token holds only letters, digits and underscores, so "%player name%" does not match.
     */
    private val PLACEHOLDER_PATTERN = Pattern.compile("%([a-zA-Z0-9_]+)%")

    @JvmStatic
    fun collectAllPlaceholderTokens(plugin: AxoChat): Set<String> {
        val configManager = plugin.configManager
        val configurations =
            mutableListOf<FileConfiguration>(
                configManager.config,
                configManager.autoBroadcast,
                configManager.bannedWords,
                configManager.chatBot,
                configManager.games,
                configManager.emojis,
            )
        // Language files are added only when languageManager is non-null and returns a list.
        plugin.languageManager?.getLanguageConfigurations()?.let { configurations.addAll(it) }

        val values = ArrayList<String>()
        configurations.forEach { collectStrings(it, values) }

        // A LinkedHashSet keeps first-seen order and drops duplicates after lowercasing, so
        // "%Player%" and "%player%" yield one "player".
        val placeholders = LinkedHashSet<String>()
        values.forEach { value ->
            val matcher = PLACEHOLDER_PATTERN.matcher(value)
            while (matcher.find()) {
                placeholders.add(matcher.group(1).lowercase())
            }
        }
        return placeholders
    }

    @JvmStatic
    fun isInternalPlaceholder(token: String): Boolean =
        token == "prefix" || token == "rank" || token == "player" || token == "player_name" ||
            token == "message" || token.startsWith("axochat_")

    @JvmStatic
    fun containsMessagePlaceholder(input: String?): Boolean =
        input != null && (input.contains("{message}") || input.contains("<message>") || input.contains("%message%"))

    @JvmStatic
    fun containsPlayerPlaceholder(input: String?): Boolean =
        input != null && (input.contains("%player_name%") || input.contains("%player%"))

    @JvmStatic
    fun preview(values: Collection<String>): String =
        values.take(5).joinToString(
            separator = ", ",
            transform = { "%$it%" },
        )

    @JvmStatic
    fun compact(throwable: Throwable): String =
        if (throwable.message.isNullOrBlank()) {
            throwable.javaClass.simpleName
        } else {
            throwable.javaClass.simpleName + ": " + throwable.message
        }

    private fun collectStrings(
        section: ConfigurationSection?,
        target: MutableCollection<String>,
    ) {
        if (section == null) {
            return
        }

        // getKeys(false) returns only direct children; nesting is handled by the recursion on
        // ConfigurationSection values.
        section.getKeys(false).forEach { key ->
            when (val value = section.get(key)) {
                is ConfigurationSection -> collectStrings(value, target)
                is String -> target.add(value)
                is List<*> -> collectListStrings(value, target)
            }
        }
    }

    private fun collectListStrings(
        list: List<*>,
        target: MutableCollection<String>,
    ) {
        // List items from YAML can be plain maps rather than ConfigurationSection, so maps are
        // walked separately.
        for (entry in list) {
            when (entry) {
                is String -> target.add(entry)
                is Map<*, *> -> collectMapStrings(entry, target)
            }
        }
    }

    private fun collectMapStrings(
        map: Map<*, *>,
        target: MutableCollection<String>,
    ) {
        for (value in map.values) {
            when (value) {
                is String -> target.add(value)
                is List<*> -> collectListStrings(value, target)
                is Map<*, *> -> collectMapStrings(value, target)
            }
        }
    }
}
