/*
 * Tests chat clearing, manual broadcasts and the timed rotation through the harness, asserting the
 * exact lines that players and the console received. Each test opens a fresh harness, joins
 * players and drains their join output with take before the checked step. The auto-broadcast test
 * moves the server clock forward with runTicks.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /clearchat, /broadcast, /warning and the auto-broadcast timer. */
class BroadcastTest {

    @Test
    void clearChatBlanksEveryoneButBypassHolders() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "perm Bob axochat.clear.bypass");
            harness.take();
            // Bob holds only the bypass node, which does not grant /clearchat itself.
            harness.run("cmd Bob clearchat");
            assertEquals(List.of("No tienes permiso para usar este comando."), harness.received("Bob"));

            harness.run("/clearchat");
            List<String> lines = harness.take();
            // Clearing from the console sends 100 blank lines to Alice, while Bob's bypass spares
            // him, yet both see the notice.
            assertEquals(100, Collections.frequency(lines, "[Alice] "));
            assertEquals(0, Collections.frequency(lines, "[Bob] "));
            assertTrue(lines.contains("[Alice] El chat ha sido limpiado por CONSOLE."));
            assertTrue(lines.contains("[Bob] El chat ha sido limpiado por CONSOLE."));
        }
    }

    @Test
    void broadcastAndWarningReachEveryone() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "broadcast.prefix", "[Anuncio] ", "broadcast.header", "----");
            harness.run("join Alice", "join Bob");
            harness.take();
            harness.run("/broadcast Hola <green>a todos");
            // The header comes first, and the <green> tag does not show in the plain text.
            assertEquals(List.of("----", "[Anuncio] Hola a todos"), harness.received("Bob"));

            harness.run("/warning Reinicio pronto");
            // The warning arrives with neither the broadcast prefix nor the header.
            assertEquals(List.of("Reinicio pronto"), harness.received("Alice"));

            harness.run("/warning");
            assertEquals(List.of("Uso: /warning <mensaje>"), harness.received("console"));
            // The bc form is refused for Alice, who lacks the permission.
            harness.run("cmd Alice bc hola");
            assertEquals(List.of("No tienes permiso para usar este comando."), harness.received("Alice"));
        }
    }

    @Test
    void autoBroadcastRotatesOnItsTimerAndWaitsWhileNobodyIsOnline() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("AutoBroadcast.yml", "interval", 5);
            harness.run("join Alice");
            harness.take();
            // 100 ticks is five seconds at 20 ticks per second, enough for the first message at an
            // interval of 5.
            harness.server.runTicks(100);
            assertEquals(List.of("¡Gracias por jugar en el servidor!"), harness.received("Alice"));

            harness.run("quit Alice");
            // Nobody is online for these 200 ticks, and on rejoin the second message arrives while
            // the first is not resent, so the rotation kept its place.
            harness.server.runTicks(200);
            harness.run("join Alice");
            harness.server.runTicks(100);
            List<String> lines = harness.received("Alice");
            assertTrue(lines.contains("Recuerda respetar a los demás jugadores."));
            assertFalse(lines.contains("¡Gracias por jugar en el servidor!"));
        }
    }
}
