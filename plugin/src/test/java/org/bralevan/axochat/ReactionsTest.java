/*
 * Covers emojis and reactions through the harness. /emojis and :name: replacement each need their
 * own permission. /react spawns a text display above the player that is removed later. A chat
 * trigger respects the reaction cooldown unless the player holds the bypass. /react also refuses
 * each kind of wrong use.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /emojis and :emoji: in chat; /react and chat reactions. */
class ReactionsTest {

    @Test
    void emojisAreListedAndReplacedInChat() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "cmd Alice emojis");
            assertTrue(harness.received("Alice").contains("No tienes permiso para usar este comando."));

            harness.run("perm Alice axochat.emojis.list", "cmd Alice emojis");
            List<String> list = harness.received("Alice");
            assertEquals("Emojis Pagina 1/1", list.get(0));
            assertTrue(list.contains("  :fire: 🔥"));

            // Without axochat.emojis.use the codes stay literal; with it, both :fire: and :D are
            // replaced.
            harness.run("chat Alice hola :fire: :D");
            assertTrue(harness.received("Alice").get(0).startsWith("Alice » hola :fire: :D"));
            harness.run("perm Alice axochat.emojis.use", "chat Alice hola :fire: :D");
            assertTrue(harness.received("Alice").get(0).startsWith("Alice » hola 🔥 😄"));
        }
    }

    @Test
    void reactionShowsAboveThePlayerThenClears() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "perm Alice axochat.react", "perm Alice axochat.reaction.fuego", "chat Bob hola");
            harness.take();

            harness.run("cmd Alice react fuego");
            // Advances 40 ticks, within which the display is both spawned and removed.
            harness.server.runTicks(40);
            assertEquals(List.of("spawned text_display \"🔥\" at 0 66 0", "removed text_display \"🔥\""),
                    harness.received("world world"));

            // A trigger in chat is held back by the cooldown of the reaction just shown.
            harness.run("perm Alice axochat.reaction.risa", "chat Alice jaja");
            // No line for the world means the jaja trigger spawned nothing while fuego's cooldown
            // was running.
            assertTrue(harness.take().stream().noneMatch(line -> line.startsWith("[world world]")));
            harness.run("perm Alice axochat.reaction.bypasscooldown", "chat Alice jaja");
            assertTrue(harness.take().contains("[world world] spawned text_display \"😂\" at 0 66 0"));
        }
    }

    @Test
    void reactRefusesWrongUse() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice").take();
            // The steps run in order: no permission, then permission but no argument, then an
            // unknown reaction, then fuego without axochat.reaction.fuego.
            harness.run("cmd Alice react fuego", "perm Alice axochat.react",
                    "cmd Alice react", "cmd Alice react nada", "cmd Alice react fuego");
            assertEquals(List.of("No tienes permiso para reaccionar.", "Uso: /react <reacción>", "Esa reaccion no existe.",
                    "No tienes permiso para usar esa reaccion."), harness.received("Alice"));
            // From the console, /react is refused because it needs a player.
            harness.run("/react fuego");
            assertEquals(List.of("Este comando solo puede usarlo un jugador."), harness.received("console"));
        }
    }
}
