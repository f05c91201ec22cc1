/*
 * Runs a word-guessing round where the only clue is a descriptive hint shown after a delay. The
 * constructor picks one entry from "games.guess_word.words", with defaults added to short lists,
 * and stores its word and hint. start schedules a repeating task that calls revealHint, and stop
 * cancels it. revealHint cancels the task after its first announcement, so the hint is broadcast
 * once per game. A null word means no entry was available, and announceStart stops the game.
 */
package org.bralevan.axochat.games.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bralevan.axochat.utils.TaskWrapper;
import org.bukkit.entity.Player;

public class GuessWordGame extends Game {

    private final String word;
    private final String descriptiveHint;
    /**
     * Set only in start and left null when hints are off or the entry has no hint, which is why
     * each use checks for null.
     */
    private TaskWrapper hintTask;

    public GuessWordGame(AxoChat plugin, GameManager gameManager) {
        super("guess_word", plugin, gameManager);
        List<Map<?, ?>> wordsList = new ArrayList<>(plugin.getConfigManager().getGames().getMapList("games.guess_word.words"));
        if (shouldEnrichShortLists() && wordsList.size() < getMinimumEntryCount()) {
            // A default entry is skipped when its word equals a configured word ignoring case.
            wordsList.addAll(defaultWords().stream().filter(entry -> wordsList.stream()
                    .noneMatch(existing -> String.valueOf(existing.get("word"))
                            .equalsIgnoreCase(entry.get("word")))).map(entry -> (Map<?, ?>) entry).toList());
        }
        if (wordsList.isEmpty()) {
            this.word = null;
            this.descriptiveHint = null;
            return;
        }
        Map<?, ?> wordMap = wordsList.get(ThreadLocalRandom.current().nextInt(wordsList.size()));
        this.word = String.valueOf(wordMap.get("word"));
        // A missing hint becomes an empty string, which start treats the same as hints being
        // disabled.
        Object hintValue = wordMap.containsKey("hint") ? wordMap.get("hint") : "";
        this.descriptiveHint = String.valueOf(hintValue);
    }

    @Override
    public void start() {
        // The base start runs first; then the interval, 5 seconds unless configured, is passed as
        // both timing arguments of the hint timer.
        super.start();
        boolean hintsEnabled = plugin.getConfigManager().getGames().getBoolean("games.guess_word.hints.enabled", true);
        if (hintsEnabled && descriptiveHint != null && !descriptiveHint.isBlank()) {
            long hintInterval = plugin.getConfigManager().getGames().getLong("games.guess_word.hints.interval-seconds", 5L);
            hintTask = plugin.getSchedulerAdapter().runTimer(this::revealHint, hintInterval, hintInterval, TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() {
        super.stop();
        // The isCancelled check skips a task that revealHint has already cancelled after showing
        // the hint.
        if (hintTask != null && !hintTask.isCancelled()) {
            hintTask.cancel();
        }
    }

    private void revealHint() {
        // If another game has replaced this one, the task cancels itself without announcing, so a
        // hint from an old round does not reach chat.
        if (gameManager.getCurrentGame() != this) {
            if (hintTask != null) hintTask.cancel();
            return;
        }
        announceHint(descriptiveHint);
        // Cancelling after the first announcement stops the repeating timer from broadcasting the
        // same hint again.
        if (hintTask != null) hintTask.cancel();
    }

    @Override
    public void announceStart() {
        if (word == null) {
            gameManager.stopCurrentGame();
            return;
        }
        // The start message carries no clue; the delayed hint is the only one.
        announceGameStart("Adivina la palabra secreta.");
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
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

    private List<Map<String, String>> defaultWords() {
        return List.of(
                Map.of("word", "diamante", "hint", "Mineral azul muy valioso que se encuentra bajo tierra."),
                Map.of("word", "creeper", "hint", "Mob verde que explota cuando se acerca."),
                Map.of("word", "redstone", "hint", "Material utilizado para mecanismos y circuitos."),
                Map.of("word", "ajolote", "hint", "Criatura acuática adorable que puedes llevar en un cubo.")
        );
    }
}
