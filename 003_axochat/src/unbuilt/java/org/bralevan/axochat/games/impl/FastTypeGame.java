/*
 * Runs a typing race: one phrase is chosen at construction from "games.fast_type.phrases", topped
 * up with built-in defaults when the list is short, and the first chat message matching it wins.
 * The case-sensitive flag read from config decides which comparison checkAnswer uses. A null
 * phrase means none was available, and announceStart then stops the game instead of announcing it.
 */
package org.bralevan.axochat.games.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class FastTypeGame extends Game {

    private final String phrase;
    private final boolean caseSensitive;

    public FastTypeGame(AxoChat plugin, GameManager gameManager) {
        super("fast_type", plugin, gameManager);
        List<String> phrases = new ArrayList<>(plugin.getConfigManager().getGames().getStringList("games.fast_type.phrases"));
        // A default equal to a configured phrase ignoring case is not added a second time.
        if (shouldEnrichShortLists() && phrases.size() < getMinimumEntryCount()) {
            defaultPhrases().stream()
                    .filter(defaultPhrase -> phrases.stream().noneMatch(existing -> existing.equalsIgnoreCase(defaultPhrase)))
                    .forEach(phrases::add);
        }
        this.phrase = phrases.isEmpty() ? null : phrases.get(ThreadLocalRandom.current().nextInt(phrases.size()));
        // Defaults to false, so the shared matchesAnswer comparison is used unless the config
        // turns this on.
        this.caseSensitive = plugin.getConfigManager().getGames().getBoolean("games.fast_type.case-sensitive", false);
    }

    @Override
    public void announceStart() {
        if (phrase == null) {
            gameManager.stopCurrentGame();
            return;
        }
        announceGameStart("Escribe lo más rápido posible: <yellow>" + phrase + "</yellow>");
    }

    @Override
    public boolean checkAnswer(Player player, String message) {
        // With case sensitivity on, both sides pass through normalizeAnswer and must then be
        // exactly equal; otherwise matching is left to matchesAnswer.
        boolean correct = caseSensitive
                ? normalizeAnswer(message).equals(normalizeAnswer(phrase))
                : matchesAnswer(message, phrase);
        if (!correct) {
            return false;
        }
        announceWin(player, phrase);
        rewardPlayer(player, phrase);
        return true;
    }

    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }

    @Override
    protected void announceTimeout() {
        announceGameTimeout(phrase);
    }

    private List<String> defaultPhrases() {
        return List.of(
                "AxoChat es el mejor plugin de chat.",
                "Los ajolotes dominan el servidor.",
                "Minecraft con amigos es mejor.",
                "Escribe esto antes que nadie."
        );
    }
}
