/*
 * Picks a secret integer within a configured inclusive range at construction and lets players
 * guess it in chat. A wrong numeric guess broadcasts a higher or lower hint naming the player, and
 * a correct one announces the win and rewards. Non-numeric text is ignored silently.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class NumberGuessGame(plugin: AxoChat, gameManager: GameManager) : Game("number_guess", plugin, gameManager) {
    private val number: Int
    private val min: Int
    private val max: Int

    init {
        val gamesConfig = plugin.configManager.games
        min = gamesConfig.getInt("games.number_guess.min", 1)
        max = gamesConfig.getInt("games.number_guess.max", 100)
        // Adding 1 makes the configured max reachable, so the defaults give 1 to 100. nextInt
        // requires max to be at least min, and otherwise throws.
        number = ThreadLocalRandom.current().nextInt(min, max + 1)
    }

    override fun announceStart() {
        announceGameStart("Adivina el número entre <yellow>$min</yellow> y <yellow>$max</yellow>.")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        return try {
            val guess = message.trim { it <= ' ' }.toInt()
            if (guess == number) {
                announceWin(player, number.toString())
                rewardPlayer(player, number.toString())
                true
            } else {
                // The hint says where the secret lies relative to the guess: guessing 30 with
                // secret 42 yields "más alto".
                val hint = if (guess < number) "más alto" else "más bajo"
                // Placeholders are unparsed, so the player name and guess are inserted as literal
                // text, not MiniMessage tags.
                announcer.announceLegacy(
                    "number-guess-hint",
                    getCommonResolvers()
                        .resolver(Placeholder.unparsed("player", player.name))
                        .resolver(Placeholder.unparsed("guess", guess.toString()))
                        .resolver(Placeholder.unparsed("comparison", hint))
                        .build()
                )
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
        announceGameTimeout(number.toString())
    }
}
