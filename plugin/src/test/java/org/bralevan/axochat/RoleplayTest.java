/*
 * Checks /me and /roll for players, including their permission and argument errors, and checks
 * that /list, /stafflist, /rules and /ping answer both the console and a player.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /me and /roll; /list, /stafflist, /rules and /ping. */
class RoleplayTest {

    @Test
    void meAndRollGoToEveryoneAndCheckPermissionAndNumber() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "perm Alice axochat.me", "perm Alice axochat.roll");
            harness.take();
            harness.run("cmd Alice me saluda <red>a todos");
            // Bob sees the <red> tag as plain text, so /me text is not parsed as markup.
            assertEquals(List.of("* Alice saluda <red>a todos"), harness.received("Bob"));

            harness.run("cmd Alice roll 6");
            String roll = harness.received("console").get(0);
            // The roll is broadcast, which is why the console copy is read; with 6 sides the
            // result must lie between 1 and 6.
            assertTrue(roll.matches("Alice ha tirado los dados: [1-6] \\(1-6\\)"), roll);
            harness.run("cmd Alice roll 0", "cmd Alice me");
            assertEquals(List.of("Escribe un número entero mayor que 0.", "Uso: /me <acción>"), harness.received("Alice"));
        }
    }

    @Test
    void listStaffListRulesAndPingAnswer() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.rules", true, "modules.ping-command", true);
            harness.run("join Alice", "join Bob", "op Bob");
            harness.take();
            harness.run("/list", "/stafflist", "/rules", "/rules 2", "/ping Bob", "/ping Nadie");
            assertEquals(List.of("Jugadores conectados (2/20):", "Alice, Bob", "Staff conectado (1):", "Bob",
                    "Reglas del servidor (página 1)", "1. Respeta a todos los jugadores.", "2. No hagas spam ni publicidad.",
                    "3. No uses trampas.", "La página 2 de las reglas no existe.", "El ping de Bob es de 42 ms.",
                    "Ese jugador no está conectado."), harness.received("console"));

            // /list is refused because Alice lacks its permission, and /ping with no name reports
            // her own ping.
            harness.run("cmd Alice list", "perm Alice axochat.ping", "cmd Alice ping");
            assertEquals(List.of("No tienes permiso para usar este comando.", "Tu ping es de 42 ms."), harness.received("Alice"));
        }
    }
}
