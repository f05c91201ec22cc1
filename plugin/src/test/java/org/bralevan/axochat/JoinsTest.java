/*
 * Checks join, quit and death messages as each receiver sees them. Join and quit run the action
 * lists of joins.yml in order, each action tagged by its kind: broadcast, message, console or
 * player command, delay, or action bar. Quit formats are chosen by priority, and a silent-quit
 * permission hides the quit and drops pending actions. Death messages name the killer and the
 * weapon unless the world is listed or the text is blank.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Join and quit messages with their joins.yml actions, and death messages. */
class JoinsTest {

    /**
     * A first join gets the first-join broadcast, a title and a sound.
     */
    @Test
    void joinAndQuitRunTheirActionsInOrderAndTheDelayWaits() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice");
            List<String> first = harness.take();
            assertTrue(first.contains("[console] ¡Alice ha entrado por primera vez!"));
            assertTrue(first.contains("[Alice] (title) ¡Bienvenido! / Alice"));
            assertTrue(first.stream().anyMatch(line -> line.startsWith("[Alice] (sound) ")));

            harness.configure("joins.yml", "formats.default.join.actions", List.of(
                    "[BROADCAST]+ %player_name%", "[MESSAGE]Hola %player_name%", "[CONSOLE]broadcast Consola %player_name%",
                    "[PLAYER]list", "[DELAY]1", "[ACTIONBAR]Tarde"));
            harness.run("quit Alice");
            assertTrue(harness.received("console").contains("- Alice ha salido del servidor."));
            harness.run("join Alice");
            List<String> alice = harness.received("Alice");
            // [PLAYER]list runs as Alice, who lacks the permission, so she sees the refusal. The
            // action bar after [DELAY]1 has not arrived yet.
            assertEquals(List.of("+ Alice", "Hola Alice", "Consola Alice", "No tienes permiso para usar este comando."), alice);
            // Advancing 20 ticks releases the delayed action bar.
            harness.server.runTicks(20);
            assertEquals(List.of("(action bar) Tarde"), harness.received("Alice"));
        }
    }

    @Test
    void quitFormatFollowsPriorityAndPermissionAndSilentQuitDropsPendingActions() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("joins.yml",
                    "formats.vip.priority", 10, "formats.vip.permission", "axojoin.vip",
                    "formats.vip.quit.actions", List.of("[BROADCAST]VIP %player_name%"),
                    "formats.default.join.actions", List.of("[DELAY]1", "[BROADCAST]Tarde %player_name%"));
            // The vip format's priority of 10 puts it ahead of default, so the quit broadcasts VIP
            // Alice.
            harness.run("join Alice", "perm Alice axochat.join.vip");
            harness.take();
            harness.run("quit Alice");
            assertEquals(List.of("VIP Alice"), harness.received("console"));

            // The silent quit shows nothing, and the delayed Tarde broadcast from the join never
            // appears.
            harness.run("join Alice", "perm Alice axochat.join.silentquit", "quit Alice");
            harness.server.runTicks(20);
            assertTrue(harness.received("console").isEmpty());

            // As an operator, Alice quits with the VIP line again. The delayed join broadcast is
            // still absent after 20 ticks.
            harness.run("join Alice", "op Alice", "quit Alice");
            harness.server.runTicks(20);
            assertEquals(List.of("VIP Alice"), harness.received("console"));
        }
    }

    @Test
    void deathMessageNamesKillerAndWeaponAndFallsBackToDefault() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "give Bob diamond_sword");
            harness.take();
            // die with a second name makes that player the killer, and Bob's held diamond sword
            // shows as Diamond Sword.
            harness.run("die Alice Bob");
            assertEquals(List.of("☠ Alice fue asesinado por Bob (Diamond Sword)."), harness.received("Bob"));
            harness.run("die Bob");
            assertEquals(List.of("☠ Bob ha muerto."), harness.received("Alice"));
        }
    }

    @Test
    void deathMessageKeepsVanillaInBlacklistedWorldAndBlankHidesIt() {
        try (StandInHarness harness = new StandInHarness()) {
            // In a listed world, the server's own death message, Alice died, is kept.
            harness.configure("config.yml", "death-messages.worlds.list", List.of("world_nether"));
            harness.run("join Alice", "world Alice world_nether");
            harness.take();
            harness.run("die Alice");
            assertEquals(List.of("Alice died"), harness.received("console"));

            harness.configure("lang/es_ES.yml", "death.default", "");
            harness.run("world Alice world");
            harness.take();
            harness.run("die Alice");
            assertTrue(harness.received("console").isEmpty());
        }
    }
}
