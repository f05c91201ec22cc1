/*
 * Builds one random addition question when constructed, reading the difficulty from the games
 * config, and keeps question and answer fixed for the game's life. Chat messages are parsed as
 * integers and compared with the stored sum. A match announces the win and rewards the player.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class MathGame(plugin: AxoChat, gameManager: GameManager) : Game("math", plugin, gameManager) {
    private val question: String
    private val answer: Int

    init {
        val difficulty = plugin.configManager.games.getString("games.math.difficulty", "easy")
        // Difficulty is matched ignoring case, and unknown values fall back to the easy range.
        val maxNumber = when {
            "easy".equals(difficulty, true) -> 10
            "normal".equals(difficulty, true) -> 50
            "hard".equals(difficulty, true) -> 100
            else -> 10
        }

        // The upper bound of nextInt is exclusive, so easy gives operands 1 to 9 and sums 2 to 18.
        val num1 = ThreadLocalRandom.current().nextInt(1, maxNumber)
        val num2 = ThreadLocalRandom.current().nextInt(1, maxNumber)
        val operation = "+"
        question = "$num1 $operation $num2"
        answer = num1 + num2
    }

    override fun announceStart() {
        announceGameStart("Resuelve la operación: <yellow>$question</yellow>")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        return try {
            // Non-numeric text throws NumberFormatException, which is caught below and counts as a
            // wrong answer.
            val playerAnswer = message.trim { it <= ' ' }.toInt()
            if (playerAnswer == answer) {
                announceWin(player, answer.toString())
                rewardPlayer(player, answer.toString())
                true
            } else {
                false
            }
        } catch (e: NumberFormatException) {
            false
        }
    }

    override fun announceWin(winner: Player, answer: String) {
        announceGameWin(winner, answer)
    }

    override fun announceTimeout() {
        announceGameTimeout(answer.toString())
    }
}
