/*
 * Runs one fast-typing round. At construction it picks a random phrase from the config list,
 * topped up with defaults when the list is short, and reads the case-sensitive flag once.
 * announceStart shows the phrase, or stops the current game when no phrase exists. checkAnswer
 * rewards the first matching message, and announceTimeout reveals the phrase.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class FastTypeGame(plugin: AxoChat, gameManager: GameManager) : Game("fast_type", plugin, gameManager) {

    private val phrase: String?
    private val caseSensitive: Boolean

    init {
        val configuredPhrases = plugin.getConfigManager().getGames().getStringList("games.fast_type.phrases")
            .toMutableList()

        // Top up short configured lists with defaults not already present
        if (shouldEnrichShortLists() && configuredPhrases.size < minimumEntryCount) {
            val defaults = defaultPhrases().filterNot { default ->
                configuredPhrases.any { it.equals(default, ignoreCase = true) }
            }
            configuredPhrases.addAll(defaults)
        }

        phrase = if (configuredPhrases.isEmpty()) null else configuredPhrases[ThreadLocalRandom.current().nextInt(configuredPhrases.size)]
        // Defaults to false, so the base class's matchesAnswer decides unless the config sets
        // games.fast_type.case-sensitive to true.
        caseSensitive = plugin.getConfigManager().getGames().getBoolean("games.fast_type.case-sensitive", false)
    }

    override fun announceStart() {
        if (phrase == null) {
            gameManager.stopCurrentGame()
            return
        }
        announceGameStart("Escribe lo más rápido posible: <yellow>$phrase</yellow>")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        val isCorrect = if (caseSensitive) {
            // The null check makes this branch false when no phrase was chosen, which lets the
            // assertion on phrase below go through for this branch.
            phrase != null && normalizeAnswer(message) == normalizeAnswer(phrase)
        } else {
            matchesAnswer(message, phrase)
        }

        if (!isCorrect) return false

        announceWin(player, phrase!!)
        rewardPlayer(player, phrase)
        return true
    }

    override fun announceWin(winner: Player, answer: String) {
        announceGameWin(winner, answer)
    }

    override fun announceTimeout() {
        announceGameTimeout(phrase)
    }

    private fun defaultPhrases(): List<String> {
        return listOf(
            "AxoChat es el mejor plugin de chat.",
            "Los ajolotes dominan el servidor.",
            "Minecraft con amigos es mejor.",
            "Escribe esto antes que nadie."
        )
    }
}
