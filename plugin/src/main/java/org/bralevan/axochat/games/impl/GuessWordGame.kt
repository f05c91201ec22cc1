/*
 * Runs one secret-word round whose start message gives no clue. The constructor picks a random
 * word entry, topped up with defaults when the list is short, and keeps its optional hint. start
 * schedules a repeating timer that announces the hint once, after the configured interval, and
 * then cancels itself. stop and revealHint both cancel that timer, and revealHint also returns
 * early if the GameManager has moved on to another game. The hintTask field is the shared handle
 * between start, stop and revealHint.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bralevan.axochat.utils.TaskWrapper
import org.bukkit.entity.Player

class GuessWordGame(plugin: AxoChat, gameManager: GameManager) : Game("guess_word", plugin, gameManager) {

    private val word: String?
    private val descriptiveHint: String?
    private var hintTask: TaskWrapper? = null

    init {
        val words = plugin.getConfigManager().getGames().getMapList("games.guess_word.words")
            .toMutableList()

        // Top up short configured lists with defaults whose word is not already present
        if (shouldEnrichShortLists() && words.size < minimumEntryCount) {
            val defaults = defaultWords()
            val uniqueDefaults = defaults.filter { candidate ->
                words.none { it["word"].toString().equals(candidate["word"], ignoreCase = true) }
            }
            words.addAll(uniqueDefaults)
        }

        if (words.isEmpty()) {
            word = null
            descriptiveHint = null
        } else {
            val selected = words[ThreadLocalRandom.current().nextInt(words.size)]
            word = selected["word"].toString()
            // A missing hint key yields an empty string, which start treats as blank, so no hint
            // timer is scheduled.
            descriptiveHint = (if (selected.containsKey("hint")) selected["hint"] else "").toString()
        }
    }

    override fun start() {
        super.start()
        if (descriptiveHint != null && descriptiveHint.isNotBlank()) {
            val config = plugin.getConfigManager().getGames()
            if (config.getBoolean("games.guess_word.hints.enabled", true)) {
                // The same value serves as initial delay and period, so with the default of 5 the
                // hint appears 5 seconds after start; revealHint then cancels the timer, so it
                // never repeats.
                val intervalSeconds = config.getLong("games.guess_word.hints.interval-seconds", 5)
                hintTask = plugin.getSchedulerAdapter().runTimer(
                    { this.revealHint() },
                    intervalSeconds, intervalSeconds, TimeUnit.SECONDS
                )
            }
        }
    }

    override fun stop() {
        super.stop()
        if (hintTask != null && !hintTask!!.isCancelled) {
            hintTask!!.cancel()
        }
    }

    // Shows the hint once, then stops the timer; also stops it if this game is no longer running
    private fun revealHint() {
        if (gameManager.getCurrentGame() != this) {
            hintTask?.cancel()
            return
        }

        // The assertion holds because the timer is scheduled only when descriptiveHint is
        // non-blank.
        announceHint(descriptiveHint!!)
        hintTask?.cancel()
    }

    override fun announceStart() {
        if (word == null) {
            gameManager.stopCurrentGame()
            return
        }
        announceGameStart("Adivina la palabra secreta.")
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

    private fun defaultWords(): List<Map<String, String>> {
        return listOf(
            mapOf("word" to "diamante", "hint" to "Mineral azul muy valioso que se encuentra bajo tierra."),
            mapOf("word" to "creeper", "hint" to "Mob verde que explota cuando se acerca."),
            mapOf("word" to "redstone", "hint" to "Material utilizado para mecanismos y circuitos."),
            mapOf("word" to "ajolote", "hint" to "Criatura acuática adorable que puedes llevar en un cubo.")
        )
    }
}
