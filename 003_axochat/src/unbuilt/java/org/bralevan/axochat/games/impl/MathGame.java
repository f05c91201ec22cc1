/*
 * Builds a random addition question at construction and wins the first chat message whose number
 * equals the sum. The difficulty from config sets the operand bound, and question and answer stay
 * fixed for the announcements and checkAnswer.
 */
package org.bralevan.axochat.games.impl;

import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class MathGame extends Game {
    
    private final String question;
    private final int answer;
    
    public MathGame(AxoChat plugin, GameManager gameManager) {
        super("math", plugin, gameManager);
        String difficulty = plugin.getConfigManager().getGames().getString("games.math.difficulty", "easy");
        // Any difficulty other than normal or hard, including an unknown value, keeps the easy
        // bound of 10.
        int max = 10;
        if ("normal".equalsIgnoreCase(difficulty)) max = 50;
        if ("hard".equalsIgnoreCase(difficulty)) max = 100;
        
        // The upper bound is exclusive, so on easy each operand is 1 to 9 and the sum 2 to 18; on
        // hard the sum goes up to 99 + 99 = 198.
        int a = ThreadLocalRandom.current().nextInt(1, max);
        int b = ThreadLocalRandom.current().nextInt(1, max);
        this.question = a + " + " + b;
        this.answer = a + b;
    }
    
    @Override
    public void announceStart() {
        announceGameStart("Resuelve la operación: <yellow>" + question + "</yellow>");
    }
    
    @Override
    public boolean checkAnswer(Player player, String message) {
        try {
            // Surrounding spaces are trimmed; a message that is not an integer, such as "diez", is
            // ignored and counts as wrong.
            int playerAnswer = Integer.parseInt(message.trim());
            if (playerAnswer == answer) {
                announceWin(player, String.valueOf(answer));
                rewardPlayer(player, String.valueOf(answer));
                return true;
            }
        } catch (NumberFormatException ignored) {
        }
        return false;
    }
    
    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }
    
    @Override
    protected void announceTimeout() {
        announceGameTimeout(String.valueOf(answer));
    }
}
