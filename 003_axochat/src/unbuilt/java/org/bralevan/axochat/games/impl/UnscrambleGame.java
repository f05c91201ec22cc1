/*
 * Shows a configured word with its letters shuffled, plus its hint when there is one, and wins the
 * first message matching the unshuffled word. The constructor picks an entry from
 * "games.unscramble.words", adding defaults to short lists, keeps the original word and hint, and
 * scrambles once. All later methods read those fields. A null originalWord means no entry was
 * available, and announceStart stops the game.
 */
package org.bralevan.axochat.games.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class UnscrambleGame extends Game {

    private final String originalWord;
    private final String scrambledWord;
    private final String hint;

    public UnscrambleGame(AxoChat plugin, GameManager gameManager) {
        super("unscramble", plugin, gameManager);
        List<Map<?, ?>> wordsList = new ArrayList<>(plugin.getConfigManager().getGames().getMapList("games.unscramble.words"));
        if (shouldEnrichShortLists() && wordsList.size() < getMinimumEntryCount()) {
            // A default entry is skipped when its word equals a configured word ignoring case.
            wordsList.addAll(defaultWords().stream().filter(entry -> wordsList.stream()
                    .noneMatch(existing -> String.valueOf(existing.get("word"))
                            .equalsIgnoreCase(entry.get("word")))).map(entry -> (Map<?, ?>) entry).toList());
        }
        if (wordsList.isEmpty()) {
            this.originalWord = null;
            this.scrambledWord = null;
            this.hint = null;
            return;
        }
        Map<?, ?> wordMap = wordsList.get(ThreadLocalRandom.current().nextInt(wordsList.size()));
        this.originalWord = String.valueOf(wordMap.get("word"));
        // A missing hint becomes empty and is then left out of the start message.
        Object hintValue = wordMap.containsKey("hint") ? wordMap.get("hint") : "";
        this.hint = String.valueOf(hintValue);
        this.scrambledWord = scramble(originalWord);
    }

    private String scramble(String word) {
        // Null becomes empty, and single-character and one-letter words ("Oo") come back unchanged
        // because no shuffle could make them differ ignoring case.
        if (word == null || word.length() < 2
                || word.chars().allMatch(c -> Character.toLowerCase(c) == Character.toLowerCase(word.charAt(0)))) {
            return word == null ? "" : word;
        }
        // The characters are boxed into a list because Collections.shuffle works on lists, not on
        // char arrays.
        List<Character> chars = new ArrayList<>();
        for (char c : word.toCharArray()) {
            chars.add(c);
        }
        String scrambled;
        // Shuffles until the result differs from the word ignoring case; for "ab" only "ba" is
        // accepted. The guard above leaves only words with two different letters, so a differing
        // order exists and the loop can end.
        do {
            Collections.shuffle(chars);
            scrambled = chars.stream().map(String::valueOf).collect(Collectors.joining());
        } while (scrambled.equalsIgnoreCase(word));
        return scrambled;
    }

    @Override
    public void announceStart() {
        if (originalWord == null) {
            gameManager.stopCurrentGame();
            return;
        }
        String question = "Ordena la palabra: <yellow>" + scrambledWord + "</yellow>";
        // A null or blank hint is left out; otherwise "Ordena la palabra:
        // <yellow>dmiaaten</yellow>" gains " <gray>(Mineral azul muy valioso.)</gray>".
        if (hint != null && !hint.isBlank()) {
            question += " <gray>(" + hint + ")</gray>";
        }
        announceGameStart(question);
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
        // The guess is matched against the original word, not the scrambled form.
        if (!matchesAnswer(message, originalWord)) {
            return false;
        }
        announceWin(player, originalWord);
        rewardPlayer(player, originalWord);
        return true;
    }

    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }

    @Override
    protected void announceTimeout() {
        announceGameTimeout(originalWord);
    }

    private List<Map<String, String>> defaultWords() {
        return List.of(
                Map.of("word", "redstone", "hint", "Sirve para mecanismos y circuitos."),
                Map.of("word", "esmeralda", "hint", "Moneda utilizada con los aldeanos."),
                Map.of("word", "diamante", "hint", "Mineral azul muy valioso.")
        );
    }
}
