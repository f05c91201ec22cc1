/*
 * Runs blocked commands and command spy through the harness with scripted joins, permission grants
 * and commands, then checks the lines each player or the console received. Each test opens its own
 * harness in try-with-resources, and settings change through configure before the commands that
 * rely on them.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Blocked commands and /commandspy. */
class BlockedCommandsTest {

    @Test
    void blockedCommandIsRefusedNotifiedAndRunsItsCommands() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "blocked-commands.notify-staff", true,
                "blocked-commands.run-commands", List.of("broadcast %player% fue avisado"));
            harness.run("join Alice", "join Staff", "perm Staff axochat.blockedcommands.notify");
            // Drains the join and permission output, so the next take holds only the lines caused
            // by the blocked /pl.
            harness.take();

            harness.run("cmd Alice pl");
            List<String> lines = harness.take();
            assertTrue(lines.contains("[Alice] Ese comando esta bloqueado en este servidor."));
            assertTrue(lines.contains("[Staff] [Blocked-Cmd] Alice ha intentado usar: /pl"));
            // The run-commands entry runs with %player% replaced by Alice, and its broadcast
            // reaches Staff as well.
            assertTrue(lines.contains("[Staff] Alice fue avisado"));

            // With the bypass permission the same /pl goes through, so Staff gets no refusal line.
            harness.run("perm Staff axochat.blockedcommands.bypass", "cmd Staff pl");
            assertTrue(harness.received("Staff").stream().noneMatch(line -> line.contains("bloqueado")));
        }
    }

    @Test
    void commandSpyShowsOthersCommandsButNotBlockedOrIgnoredOnes() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Staff", "perm Staff axochat.commandspy");
            harness.take();
            harness.run("cmd Staff commandspy");
            // Command spy is off by default, so the command is unknown here even with the
            // permission.
            assertEquals(List.of("Comando desconocido. Escribe /help para ver la ayuda."), harness.received("Staff"));

            harness.configure("config.yml", "modules.command-spy", true, "command-spy.ignored-commands", List.of("/roll"));
            harness.run("cmd Alice commandspy");
            assertEquals(List.of("No tienes permiso para usar este comando."), harness.received("Alice"));
            harness.run("cmd Staff commandspy");
            assertEquals(List.of("Espía de comandos activado."), harness.received("Staff"));

            // Staff sees only /me, because /pl is blocked and /roll is in the ignored list.
            harness.run("cmd Alice me saluda", "cmd Alice pl", "cmd Alice roll");
            assertEquals(List.of("[CmdSpy] Alice: /me saluda"), harness.received("Staff"));
        }
    }
}
