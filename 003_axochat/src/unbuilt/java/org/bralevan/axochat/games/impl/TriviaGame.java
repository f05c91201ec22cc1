/*
 * Asks one trivia question chosen at construction and wins the first chat message matching any of
 * its accepted answers. The constructor reads "games.trivia.questions", may append built-in
 * questions when the list is short, and fixes question and answers. All later methods only read
 * these fields. A null question marks a game with nothing to ask, which announceStart stops at
 * once.
 */
package org.bralevan.axochat.games.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class TriviaGame extends Game {

    private final String question;
    private final List<String> answers;

    public TriviaGame(AxoChat plugin, GameManager gameManager) {
        super("trivia", plugin, gameManager);
        // Copied into an ArrayList so that default questions can be appended.
        List<Map<?, ?>> questionsList = new ArrayList<>(plugin.getConfigManager().getGames().getMapList("games.trivia.questions"));
        if (shouldEnrichShortLists() && questionsList.size() < getMinimumEntryCount()) {
            // Built-in questions are added only for a list below the minimum size, and one whose
            // text equals a configured question ignoring case is left out.
            questionsList.addAll(defaultQuestions().stream().filter(entry -> questionsList.stream()
                    .noneMatch(existing -> String.valueOf(existing.get("question"))
                            .equalsIgnoreCase(String.valueOf(entry.get("question"))))).map(entry -> (Map<?, ?>) entry).toList());
        }
        if (questionsList.isEmpty()) {
            this.question = null;
            this.answers = List.of();
            return;
        }
        Map<?, ?> qMap = questionsList.get(ThreadLocalRandom.current().nextInt(questionsList.size()));
        this.question = String.valueOf(qMap.get("question"));
        Object ans = qMap.get("answers");
        // A list of answers is kept element by element as text; a single value such as "nether"
        // becomes a one-element list.
        if (ans instanceof List<?> list) {
            this.answers = list.stream().map(String::valueOf).toList();
        } else {
            this.answers = List.of(String.valueOf(ans));
        }
    }

    @Override
    public void announceStart() {
        if (question == null) {
            gameManager.stopCurrentGame();
            return;
        }
        announceGameStart("Pregunta de trivia: <yellow><i>" + question + "</i></yellow>");
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
        // The first answer in configured order that matches wins, and its configured text is what
        // gets announced and rewarded.
        for (String answer : answers) {
            if (matchesAnswer(message, answer)) {
                announceWin(player, answer);
                rewardPlayer(player, answer);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }

    @Override
    protected void announceTimeout() {
        // The timeout shows the first answer only, or "?" when there are no answers.
        announceGameTimeout(answers.isEmpty() ? "?" : answers.get(0));
    }

    private List<Map<String, Object>> defaultQuestions() {
        return List.of(
                Map.of("question", "¿Qué mob explota al acercarse?", "answers", List.of("creeper")),
                Map.of("question", "¿Qué dimensión tiene lava y piglins?", "answers", List.of("nether")),
                Map.of("question", "¿Qué mineral azul sirve para fabricar herramientas resistentes?", "answers", List.of("diamante"))
        );
    }
}
