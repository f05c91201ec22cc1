/*
 * Runs a round where players see a word with about half its letters replaced by underscores and
 * must type the whole word. The constructor picks the word from "games.hidden_word.words", adding
 * built-in defaults to short lists, and masks it once with hide. The masked form is only
 * displayed, while checkAnswer and the timeout reveal use the original. A null word makes
 * announceStart stop the game.
 */
package org.bralevan.axochat.games.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class HiddenWordGame extends Game {

    private final String word;
    private final String hiddenWord;

    public HiddenWordGame(AxoChat plugin, GameManager gameManager) {
        super("hidden_word", plugin, gameManager);
        List<String> words = new ArrayList<>(plugin.getConfigManager().getGames().getStringList("games.hidden_word.words"));
        // A default equal to a configured word ignoring case is not added again.
        if (shouldEnrichShortLists() && words.size() < getMinimumEntryCount()) {
            defaultWords().stream()
                    .filter(defaultWord -> words.stream().noneMatch(existing -> existing.equalsIgnoreCase(defaultWord)))
                    .forEach(words::add);
        }
        if (words.isEmpty()) {
            this.word = null;
            this.hiddenWord = null;
            return;
        }
        this.word = words.get(ThreadLocalRandom.current().nextInt(words.size()));
        this.hiddenWord = hide(word);
    }

    private String hide(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value);
        // Rounds up, so "diamante" (8 letters) loses 4 and "creeper" (7 letters) also loses 4.
        int hiddenCount = (int) Math.ceil(value.length() / 2.0);
        for (int i = 0; i < hiddenCount; i++) {
            int index;
            // Keeps drawing positions until it finds one not yet masked, so each pass masks a new
            // character.
            do {
                index = ThreadLocalRandom.current().nextInt(value.length());
            } while (builder.charAt(index) == '_');
            builder.setCharAt(index, '_');
        }
        return builder.toString();
    }

    @Override
    public void announceStart() {
        if (word == null) {
            gameManager.stopCurrentGame();
            return;
        }
        announceGameStart("Adivina la palabra oculta: <yellow>" + hiddenWord + "</yellow>");
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
        // The guess is compared with the unmasked word, not the displayed one.
        if (!matchesAnswer(message, word)) {
            return false;
        }
        announceWin(player, word);
        rewardPlayer(player, word);
        return true;
    }

    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }

    @Override
    protected void announceTimeout() {
        announceGameTimeout(word);
    }

    private List<String> defaultWords() {
        return List.of("diamante", "redstone", "esmeralda", "creeper");
    }
}
