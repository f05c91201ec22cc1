/*
 * Matches each configured word as a plain substring, so a word also hits inside longer words. With
 * CANCEL the first hit stops the loop; otherwise replacements build up across words.
 */
package org.bralevan.axochat.feature.moderation.words

import java.util.regex.Matcher
import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

/**
 * Replaces or cancels chat messages containing words from the banned-words config.
 */
class LegacyWordFilterService(private val plugin: AxoChat) {

    fun filter(player: Player, originalMessage: String): LegacyWordFilterDecision {
        if (player.hasPermission("axochat.filter.bypass")) {
            return LegacyWordFilterDecision.allow(originalMessage)
        }

        var filteredMessage = originalMessage
        val config = plugin.configManager.bannedWords
        val action = config.getString("action", "REPLACE")
        val replacement = config.getString("replace-with", "***")

        for (word in config.getStringList("words")) {
            // Always tested against the unmodified message, lowercased, not against the text
            // already replaced.
            if (!originalMessage.lowercase().contains(word.lowercase())) {
                continue
            }

            // Any action other than CANCEL, in any case, replaces instead.
            if (action!!.equals("CANCEL", ignoreCase = true)) {
                return LegacyWordFilterDecision.cancel()
            }

            // Word and replacement are both quoted, so regex symbols and '$' stay literal; for
            // example, word "tonto" turns "Eres TONTO" into "Eres ***".
            val matcher = Pattern.compile("(?i)" + Pattern.quote(word)).matcher(filteredMessage)
            filteredMessage = matcher.replaceAll(Matcher.quoteReplacement(replacement!!))
        }

        return LegacyWordFilterDecision.allow(filteredMessage)
    }
}
