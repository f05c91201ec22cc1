/*
 * Plays the chat games through /games and chat answers. A round is started from the console or
 * from a player and read back from the GameManager of the games module. It is answered either from
 * the announcement text or, by reflection, from a field of the Game object. The refusals covered
 * are the module being off, a missing permission, bad arguments, a round already running, and the
 * pause after a round times out.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.bralevan.axochat.games.Game;
import org.bralevan.axochat.games.GameManager;
import org.bralevan.axochat.games.GamesModule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** /games start and stop, and a chat game played to its winner. */
class GamesTest {

    /**
     * The announcement's second line holds the sum. Bob's answer plus one is wrong, while Alice's
     * exact sum wins and ends the round.
     */
    @Test
    void mathGameIsAnnouncedAndTheRightAnswerWins() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.games", true);
            harness.run("join Alice", "join Bob");
            harness.take();
            harness.run("/games start math");
            List<String> start = harness.received("Bob");
            assertEquals("[Games] ¡Nuevo juego: Cálculo rápido!", start.get(0));
            // The default start sound is named enum-style, ENTITY_EXPERIENCE_ORB_PICKUP.
            assertTrue(start.contains("(sound) minecraft:entity.experience_orb.pickup"), start.toString());
            // For Resuelve la operación: 12 + 7, removing the prefix and splitting on ' + ' leaves
            // 12 and 7, so answer is 19.
            String[] sum = start.get(1).replace("Resuelve la operación: ", "").split(" \\+ ");
            int answer = Integer.parseInt(sum[0]) + Integer.parseInt(sum[1]);

            harness.run("chat Bob " + (answer + 1), "chat Alice " + answer);
            List<String> bob = harness.received("Bob");
            assertTrue(bob.contains("[Games] ¡Alice ha ganado Cálculo rápido!"), bob.toString());
            assertTrue(bob.contains("Respuesta: " + answer));
            assertNull(manager(harness).getCurrentGame());
        }
    }

    /**
     * Each kind is started in turn with global-cooldown at 0, so every start is accepted right
     * after the previous win. The 60 second timeout runs the test on a separate thread, so a round
     * that never settles fails the test instead of hanging it.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void everyGameKindAcceptsItsAnswer() throws Exception {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.games", true);
            harness.configure("games.yml", "settings.global-cooldown", 0);
            harness.run("join Bob");
            for (String kind : List.of("guess_word", "fast_type", "math", "unscramble", "trivia", "number_guess", "hidden_word", "complete_phrase")) {
                harness.run("/games start " + kind);
                // The game is read before take drops the announcement, since not every kind shows
                // its answer there.
                Game game = manager(harness).getCurrentGame();
                harness.take();
                harness.run("chat Bob " + answer(game));
                assertTrue(harness.received("console").stream().anyMatch(line -> line.startsWith("[Games] ¡Bob ha ganado")), kind);
                assertNull(manager(harness).getCurrentGame(), kind);
            }

            // With ignore-case off, an answer with capitals wins when typed exactly.
            harness.configure("config.yml", "games.answer-matching.ignore-case", false);
            // Words with capitals make the answer read from the game keep its case, and it must
            // then match exactly.
            harness.configure("games.yml", "games.hidden_word.words", List.of("Nether", "Creeper", "Ender"));
            harness.run("/games start hidden_word");
            harness.run("chat Bob " + answer(manager(harness).getCurrentGame()));
            assertTrue(harness.received("console").stream().anyMatch(line -> line.startsWith("[Games] ¡Bob ha ganado")));

            // A word of one letter twice has no other order: it is shown as it is, not shuffled forever.
            harness.configure("config.yml", "games.behavior.enrich-short-lists", false);
            harness.configure("games.yml", "games.unscramble.words", List.of(Map.of("word", "Oo")));
            harness.run("/games start unscramble");
            assertTrue(harness.received("console").contains("Ordena la palabra: Oo"));
        }
    }

    /**
     * With the module off, /games answers that games are disabled, while the namespaced
     * /axochat:games reads as an unknown command.
     */
    @Test
    void startAndStopRefuseWhatTheyMustAndTheRoundTimesOut() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice");
            harness.take();
            harness.run("/games start math", "/axochat:games start math");
            assertEquals(List.of("El módulo de juegos está desactivado.", "Comando desconocido. Escribe /help para ver la ayuda."),
                    harness.received("console"));

            harness.configure("config.yml", "modules.games", true);
            harness.run("cmd Alice games start math");
            assertEquals(List.of("No tienes permiso para usar este comando."), harness.received("Alice"));
            harness.run("/games start", "/games start nada", "/games stop");
            assertEquals(List.of("Uso: /games start <juego>", "No se pudo iniciar el juego. Revisa el nombre o espera a que termine la pausa entre juegos.",
                    "No hay ningún juego en curso."), harness.received("console"));
            // The namespaced form starts a real round, so the next plain start is refused as
            // already running.
            harness.run("/axochat:games start math");
            harness.take();
            harness.run("/games start math");
            assertEquals(List.of("Ya hay un juego en curso."), harness.received("console"));

            // 15 * 20 ticks, or 15 seconds, let the round expire with no winner. An immediate new
            // start is then refused because the pause between games has not passed.
            harness.server.runTicks(15 * 20);
            assertTrue(harness.received("Alice").contains("[Games] Nadie ganó el juego."));
            harness.run("/games start math");
            assertEquals(List.of("No se pudo iniciar el juego. Revisa el nombre o espera a que termine la pausa entre juegos."), harness.received("console"));
        }
    }

    private static GameManager manager(StandInHarness harness) {
        return ((GamesModule) harness.plugin.getModuleManager().getModule("games")).getGameManager();
    }

    /** The round's right answer, read from the game object (not all announcements show it). */
    private static String answer(Game game) throws Exception {
        // Tries the names in order and returns the first field that the game's class declares; a
        // List value yields its first element. getDeclaredField looks only at the class itself,
        // not at its superclasses.
        for (String name : List.of("answer", "phrase", "word", "number", "originalWord", "answers")) {
            try {
                Field field = game.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(game);
                return String.valueOf(value instanceof List<?> list ? list.get(0) : value);
            } catch (NoSuchFieldException ignored) {
                // next name
            }
        }
        // None of the listed fields was found, so the error names the game's class.
        throw new AssertionError(game.getClass());
    }
}
