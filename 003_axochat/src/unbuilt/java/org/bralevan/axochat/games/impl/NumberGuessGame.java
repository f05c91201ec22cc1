/*
 * Picks a secret integer in a configured inclusive range and lets players guess it in chat,
 * broadcasting whether each wrong numeric guess is too low or too high. min, max and number are
 * fixed at construction. checkAnswer either ends the round with a win or sends a hint through the
 * announcer.
 */
package org.bralevan.axochat.games.impl;

import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bukkit.entity.Player;

public class NumberGuessGame extends Game {
    
    private final int number;
    private final int min;
    private final int max;
    
    public NumberGuessGame(AxoChat plugin, GameManager gameManager) {
        super("number_guess", plugin, gameManager);
        this.min = plugin.getConfigManager().getGames().getInt("games.number_guess.min", 1);
        this.max = plugin.getConfigManager().getGames().getInt("games.number_guess.max", 100);
        // Adding 1 makes max inclusive, so with the defaults 1 and 100 the number is 1 to 100;
        // nextInt throws IllegalArgumentException if min is greater than max.
        this.number = ThreadLocalRandom.current().nextInt(min, max + 1);
    }
    
    @Override
    public void announceStart() {
        announceGameStart("Adivina el número entre <yellow>" + min + "</yellow> y <yellow>" + max + "</yellow>.");
    }
    
    @Override
    public boolean checkAnswer(Player player, String message) {
        try {
            int playerAnswer = Integer.parseInt(message.trim());
            if (playerAnswer == number) {
                announceWin(player, String.valueOf(number));
                rewardPlayer(player, String.valueOf(number));
                return true;
            } else {
                // Guessing 30 when the number is 42 gives "más alto", telling players which way to
                // move.
                String hint = playerAnswer < number ? "más alto" : "más bajo";
                // Placeholder.unparsed inserts the player name and guess as plain text, so
                // MiniMessage tags typed into chat are not interpreted.
                announcer.announceLegacy("number-guess-hint", getCommonResolvers()
                        .resolver(Placeholder.unparsed("player", player.getName()))
                        .resolver(Placeholder.unparsed("guess", String.valueOf(playerAnswer)))
                        .resolver(Placeholder.unparsed("comparison", hint))
                        .build());
                return false;
            }
        } catch (NumberFormatException ignored) {
        }
        // Messages that are not integers end here without a hint or any broadcast.
        return false;
    }
    
    @Override
    protected void announceWin(Player winner, String answer) {
        announceGameWin(winner, answer);
    }
    
    @Override
    protected void announceTimeout() {
        announceGameTimeout(String.valueOf(number));
    }
}
