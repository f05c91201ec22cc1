/*
 * Picks one word entry at construction from the configured list, topping a short list up with
 * built-in words not already present, and shows a shuffled form plus an optional hint. Players win
 * by sending text that matchesAnswer accepts against the original word, and on timeout the
 * original word is revealed. With no entries all three fields stay null, and starting the game
 * stops it through the game manager.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class UnscrambleGame(plugin: AxoChat, gameManager: GameManager) : Game("unscramble", plugin, gameManager) {
    private val originalWord: String?
    private val scrambledWord: String?
    private val hint: String?

    init {
        val wordsList = plugin.configManager.games.getMapList("games.unscramble.words").toMutableList()
        // Enrichment runs only when shouldEnrichShortLists() holds and fewer than
        // minimumEntryCount words exist. It skips fallbacks whose word already appears, ignoring
        // case.
        if (shouldEnrichShortLists() && wordsList.size < minimumEntryCount) {
            val fallbacks = defaultWords()
            val additional = fallbacks.filterNot { fallback ->
                wordsList.any { existing ->
                    existing["word"].toString().equals(fallback["word"], ignoreCase = true)
                }
            }
            wordsList.addAll(additional)
        }
        if (wordsList.isEmpty()) {
            originalWord = null
            scrambledWord = null
            hint = null
        } else {
            val wordData = wordsList[ThreadLocalRandom.current().nextInt(wordsList.size)]
            val word = wordData["word"].toString()
            originalWord = word
            // A missing hint becomes an empty string, which announceStart treats as blank and
            // leaves out.
            hint = if (wordData.containsKey("hint")) wordData["hint"].toString() else ""
            scrambledWord = scramble(word)
        }
    }

    private fun scramble(word: String?): String {
        // Null, single-character and one-letter words ("Oo") are returned unchanged, since no
        // rearrangement could differ from them ignoring case.
        if (word == null || word.length < 2 || word.all { it.equals(word[0], ignoreCase = true) }) return word ?: ""
        var scrambled: String
        val chars = word.toCharArray().toMutableList()
        // Reshuffles until the result differs from the word ignoring case. The guard above ensures
        // at least two distinct letters, so some permutation differs: "ab" can only end as "ba".
        do {
            chars.shuffle()
            scrambled = String(chars.toCharArray())
        } while (scrambled.equals(word, ignoreCase = true))
        return scrambled
    }

    override fun announceStart() {
        val activeWord = originalWord
        if (activeWord == null) {
            gameManager.stopCurrentGame()
            return
        }

        var startMessage = "Ordena la palabra: <yellow>$scrambledWord</yellow>"
        val hintText = hint
        // Blank hints are skipped so no empty parentheses appear.
        if (!hintText.isNullOrBlank()) {
            startMessage += " <gray>($hintText)</gray>"
        }

        announceGameStart(startMessage)
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        val activeWord = originalWord
        if (matchesAnswer(message, activeWord)) {
            announceWin(player, activeWord!!)
            rewardPlayer(player, activeWord)
            return true
        }
        return false
    }

    override fun announceWin(winner: Player, answer: String) {
        announceGameWin(winner, answer)
    }

    override fun announceTimeout() {
        announceGameTimeout(originalWord)
    }

    private fun defaultWords(): List<Map<String, String>> = listOf(
        mapOf(
            "word" to "redstone",
            "hint" to "Sirve para mecanismos y circuitos."
        ),
        mapOf(
            "word" to "esmeralda",
            "hint" to "Moneda utilizada con los aldeanos."
        ),
        mapOf(
            "word" to "diamante",
            "hint" to "Mineral azul muy valioso."
        )
    )
}
