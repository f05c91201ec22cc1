/*
 * Runs one hidden-word round. The constructor picks a random word from the config list, topped up
 * with defaults when the list is short, and builds a masked copy with about half its characters
 * turned into underscores. announceStart shows the masked copy, or stops the current game when no
 * word exists. checkAnswer compares messages with the full word, and announceTimeout reveals it.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class HiddenWordGame(plugin: AxoChat, gameManager: GameManager) : Game("hidden_word", plugin, gameManager) {

    private val word: String?
    private val hiddenWord: String?

    init {
        val words = plugin.getConfigManager().getGames().getStringList("games.hidden_word.words")
            .toMutableList()

        // Top up short configured lists with defaults not already present
        if (shouldEnrichShortLists() && words.size < minimumEntryCount) {
            val defaults = defaultWords()
            val uniqueDefaults = defaults.filterNot { default ->
                words.any { it.equals(default, ignoreCase = true) }
            }
            words.addAll(uniqueDefaults)
        }

        if (words.isEmpty()) {
            word = null
            hiddenWord = null
        } else {
            val selectedWord = words[ThreadLocalRandom.current().nextInt(words.size)]
            word = selectedWord
            hiddenWord = hide(selectedWord)
        }
    }

    // Replaces half of the characters (rounded up) at random positions with underscores
    private fun hide(value: String): String {
        // A blank word gets an empty mask instead of a row of underscores.
        if (value.isBlank()) return ""
        val chars = StringBuilder(value)
        // Half the length rounded up: creeper, with 7 characters, gets 4 underscores, and
        // redstone, with 8, also gets 4.
        val toHide = Math.ceil(value.length / 2.0).toInt()

        repeat(toHide) {
            var index: Int
            // Redraws while the chosen position already holds an underscore, so each repetition
            // replaces a character that is not yet an underscore.
            do {
                index = ThreadLocalRandom.current().nextInt(value.length)
            } while (chars[index] == '_')
            chars.setCharAt(index, '_')
        }
        return chars.toString()
    }

    override fun announceStart() {
        if (word == null) {
            gameManager.stopCurrentGame()
            return
        }
        announceGameStart("Adivina la palabra oculta: <yellow>$hiddenWord</yellow>")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        if (!matchesAnswer(message, word)) return false

        announceWin(player, word!!)
        rewardPlayer(player, word!!)
        return true
    }

    override fun announceWin(winner: Player, answer: String) {
        announceGameWin(winner, answer)
    }

    override fun announceTimeout() {
        announceGameTimeout(word)
    }

    private fun defaultWords(): List<String> {
        return listOf("diamante", "redstone", "esmeralda", "creeper")
    }
}
