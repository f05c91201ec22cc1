/*
 * Picks one fill-in-the-blank phrase from the games config when the game is built, announces it,
 * and accepts any of that phrase's answers as a win. The constructor reads the
 * "games.complete_phrase.phrases" map list, may top it up with built-in defaults, and then fixes
 * question and answers for the life of the object. announceStart, checkAnswer and announceTimeout
 * only read those two fields. A null question marks a game that found no phrase, and announceStart
 * turns that into an immediate stop.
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

public class CompletePhraseGame extends Game {

    private final String question;
    private final List<String> answers;

    public CompletePhraseGame(AxoChat plugin, GameManager gameManager) {
        super("complete_phrase", plugin, gameManager);
        // Copied into an ArrayList so that default phrases can be appended below.
        List<Map<?, ?>> phrasesList = new ArrayList<>(plugin.getConfigManager().getGames().getMapList("games.complete_phrase.phrases"));
        if (shouldEnrichShortLists() && phrasesList.size() < getMinimumEntryCount()) {
            // Defaults are added only when the configured list is shorter than the minimum, and a
            // default whose question equals a configured question ignoring case is skipped, so no
            // question appears twice.
            phrasesList.addAll(defaultPhrases().stream().filter(entry -> phrasesList.stream()
                    .noneMatch(existing -> String.valueOf(existing.get("question"))
                            .equalsIgnoreCase(String.valueOf(entry.get("question"))))).map(entry -> (Map<?, ?>) entry).toList());
        }
        if (phrasesList.isEmpty()) {
            this.question = null;
            this.answers = List.of();
            return;
        }
        Map<?, ?> phraseMap = phrasesList.get(ThreadLocalRandom.current().nextInt(phrasesList.size()));
        this.question = String.valueOf(phraseMap.get("question"));
        Object ans = phraseMap.get("answers");
        // A list value keeps every element as text; any other value, for example a single string
        // "lava", becomes a one-element list.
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
        announceGameStart("Completa la frase: <yellow><i>" + question + "</i></yellow>");
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
        // Answers are tried in configured order and the first match is the one announced and
        // rewarded, so the win shows the configured spelling rather than the player's message.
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
        // Reveals only the first answer, or "?" when the list is empty.
        announceGameTimeout(answers.isEmpty() ? "?" : answers.get(0));
    }

    private List<Map<String, Object>> defaultPhrases() {
        return List.of(
                Map.of("question", "Para hacer obsidiana necesitas agua y ___.", "answers", List.of("lava")),
                Map.of("question", "Los aldeanos comercian con ___.", "answers", List.of("esmeraldas", "esmeralda")),
                Map.of("question", "El jefe de tres cabezas se llama ___.", "answers", List.of("wither"))
        );
    }
}
