/*
 * Drives private messaging through the in-process harness: /msg and /r between Alice and Bob with
 * Carol spying, an unknown target, the spy module switched off by config, a reply whose partner
 * left, and /ignore toggled on and off.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /msg, /reply, /ignore and /spy. */
class PrivateMessagesTest {

    private static StandInHarness start() {
        StandInHarness harness = new StandInHarness();
        harness.run("join Alice", "join Bob", "join Carol",
            "perm Alice axochat.msg", "perm Bob axochat.msg", "perm Bob axochat.reply", "perm Bob axochat.ignore",
            "perm Carol axochat.spy");
        // Clears the join output so each test starts from an empty read.
        harness.take();
        return harness;
    }

    @Test
    void messageReplyAndSpy() {
        try (StandInHarness harness = start()) {
            // Bob can use /r without naming Alice because her /msg to him set his reply partner.
            harness.run("cmd Carol spy", "cmd Alice msg Bob hola Bob", "cmd Bob r que tal");
            List<String> lines = harness.take();
            assertEquals(List.of(
                "[Carol] Espía de mensajes privados activado.",
                "[Alice] Tú -> Bob: hola Bob",
                "[Bob] Alice -> Tú: hola Bob",
                "[Carol] [SPY] Alice -> Bob: hola Bob",
                "[Bob] Tú -> Alice: que tal",
                "[Alice] Bob -> Tú: que tal",
                "[Carol] [SPY] Bob -> Alice: que tal"), lines);

            harness.run("cmd Alice msg Nadie hola");
            assertEquals(List.of("Ese jugador no está conectado."), harness.received("Alice"));

            // configure rewrites config.yml and runs /axochat reload, so the module switch applies
            // without a restart.
            harness.configure("config.yml", "modules.spy", false);
            harness.run("cmd Alice msg Bob otra vez");
            assertTrue(harness.received("Carol").isEmpty());

            // A reply whose partner left goes to no one else, even a name that starts the same.
            harness.run("quit Alice", "join Alice2").take();
            harness.run("cmd Bob r sigues?");
            // The refusal is the only line printed, so nothing reached Alice2.
            assertEquals(List.of("[Bob] Ese jugador no está conectado."), harness.take());
        }
    }

    @Test
    void ignoreStopsMessagesBothWaysUntilLifted() {
        try (StandInHarness harness = start()) {
            harness.run("cmd Bob ignore Alice");
            assertEquals(List.of("Ahora ignoras a Alice."), harness.received("Bob"));

            // Ignoring blocks both directions: Alice cannot message Bob, and Bob cannot message
            // Alice while he ignores her.
            harness.run("cmd Alice msg Bob hola");
            assertEquals(List.of("[Alice] Ese jugador te está ignorando."), harness.take());
            harness.run("cmd Bob msg Alice hola");
            assertEquals(List.of("[Bob] Estás ignorando a ese jugador."), harness.take());

            // A second /ignore of the same player lifts it.
            harness.run("cmd Bob ignore Alice", "cmd Alice msg Bob hola");
            assertTrue(harness.take().contains("[Bob] Alice -> Tú: hola"));
        }
    }
}
