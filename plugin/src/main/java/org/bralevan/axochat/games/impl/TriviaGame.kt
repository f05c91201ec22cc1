/*
 * Chooses one question at construction from the configured trivia list, optionally topping a short
 * list up with built-in questions whose text is not already present. If no question is available,
 * starting the game stops it at once through the game manager. Any listed answer that
 * matchesAnswer accepts wins, and on timeout the first answer is revealed.
 */
package org.bralevan.axochat.games.impl

import java.util.concurrent.ThreadLocalRandom

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.Game
import org.bralevan.axochat.games.GameManager
import org.bukkit.entity.Player

class TriviaGame(plugin: AxoChat, gameManager: GameManager) : Game("trivia", plugin, gameManager) {
    private val question: String?
    private val answers: List<String>

    init {
        val questionsList = plugin.configManager.games.getMapList("games.trivia.questions").toMutableList()
        // Fallbacks are merged only when shouldEnrichShortLists() holds and the list has fewer
        // than minimumEntryCount entries. Duplicates are detected by question text ignoring case,
        // so a configured question is never added twice.
        if (shouldEnrichShortLists() && questionsList.size < minimumEntryCount) {
            val fallbackQuestions = defaultQuestions()
            val additional = fallbackQuestions.filterNot { fallback ->
                questionsList.any { existing ->
                    existing["question"].toString().equals(fallback["question"].toString(), ignoreCase = true)
                }
            }
            questionsList.addAll(additional)
        }
        if (questionsList.isEmpty()) {
            question = null
            answers = emptyList()
        } else {
            val questionData = questionsList[ThreadLocalRandom.current().nextInt(questionsList.size)]
            question = questionData["question"].toString()
            // The answers entry may be a YAML list or a single value, and a single value becomes a
            // one-element list.
            val rawAnswers = questionData["answers"] as? List<*> ?: listOf(questionData["answers"].toString())
            answers = rawAnswers.map { it.toString() }
        }
    }

    override fun announceStart() {
        val activeQuestion = question
        if (activeQuestion == null) {
            gameManager.stopCurrentGame()
            return
        }
        announceGameStart("Pregunta de trivia: <yellow><i>$activeQuestion</i></yellow>")
    }

    override fun checkAnswer(player: Player, message: String): Boolean {
        // Answers are tried in order, and the first accepted one is announced and rewarded.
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
        // "?" is shown when the question has no answers.
        val firstAnswer = answers.firstOrNull() ?: "?"
        announceGameTimeout(firstAnswer)
    }

    private fun defaultQuestions(): List<Map<String, Any>> = listOf(
        mapOf(
            "question" to "¿Qué mob explota al acercarse?",
            "answers" to listOf("creeper")
        ),
        mapOf(
            "question" to "¿Qué dimensión tiene lava y piglins?",
            "answers" to listOf("nether")
        ),
        mapOf(
            "question" to "¿Qué mineral azul sirve para fabricar herramientas resistentes?",
            "answers" to listOf("diamante")
        )
    )
}
