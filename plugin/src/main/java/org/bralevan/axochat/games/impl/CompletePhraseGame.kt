/*
 * Runs one round of a fill-in-the-blank chat game. The constructor reads phrase entries from the
 * games config and may top them up with built-in defaults. It then fixes one random question and
 * its accepted answers for the life of the instance. announceStart posts the question, or asks the
 * GameManager to stop the current game when there is nothing to ask. checkAnswer tests each chat
 * message against the answers and rewards the first match, and announceTimeout reveals the first
 * answer.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class CompletePhraseGame(plugin: AxoChat, gameManager: GameManager) : Game("complete_phrase", plugin, gameManager) {

    private val question: String?
    private val answers: List<String>

    init {
        val phrases = plugin.getConfigManager().getGames().getMapList("games.complete_phrase.phrases")
            .toMutableList()

        // Top up short configured lists with defaults whose question is not already present
        if (shouldEnrichShortLists() && phrases.size < minimumEntryCount) {
            val defaults = defaultPhrases()
            // Duplicates are judged by question text alone, ignoring case, so a configured entry
            // replaces the default with the same question even if its answers differ.
            val uniqueDefaults = defaults.filter { candidate ->
                phrases.none { it["question"].toString().equals(candidate["question"].toString(), ignoreCase = true) }
            }
            phrases.addAll(uniqueDefaults)
        }

        if (phrases.isEmpty()) {
            question = null
            answers = emptyList()
        } else {
            val phrase = phrases[ThreadLocalRandom.current().nextInt(phrases.size)]
            question = phrase["question"].toString()
            val rawAnswers = phrase["answers"]
            // answers may be a YAML list or a single scalar; for example, answers: lava becomes
            // ["lava"].
            answers = if (rawAnswers is List<*>) {
                rawAnswers.map { it.toString() }
            } else {
                listOf(rawAnswers.toString())
            }
        }
    }

    override fun announceStart() {
        if (question == null) {
            gameManager.stopCurrentGame()
            return
        }
        announceGameStart("Completa la frase: <yellow><i>$question</i></yellow>")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        // Answers are tried in list order and the first match ends the round, so the win message
        // names the variant that matched, such as esmeralda rather than esmeraldas.
        for (answer in answers) {
            if (matchesAnswer(message, answer)) {
                announceWin(player, answer)
                rewardPlayer(player, answer)
                return true
            }
        }
        return false
    }

    override fun announceWin(winner: Player, answer: String) {
        announceGameWin(winner, answer)
    }

    override fun announceTimeout() {
        val firstAnswer = if (answers.isNotEmpty()) answers[0] else "?"
        announceGameTimeout(firstAnswer)
    }

    private fun defaultPhrases(): List<Map<String, Any>> {
        return listOf(
            mapOf("question" to "Para hacer obsidiana necesitas agua y ___.", "answers" to listOf("lava")),
            mapOf("question" to "Los aldeanos comercian con ___.", "answers" to listOf("esmeraldas", "esmeralda")),
            mapOf("question" to "El jefe de tres cabezas se llama ___.", "answers" to listOf("wither"))
        )
    }
}
