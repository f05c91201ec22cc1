/*
 * Drives chat channels and per-world chat through one StandInHarness per test. configure switches
 * modules and settings, run scripts the players, and take returns every pending line prefixed with
 * its receiver. Each test drains the join output first, so later takes hold only the step under
 * test. The channel tests need chat-radius on and the axochat.channel permission; the per-world
 * test uses the world groups of the default config.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Channels with their radius, and per-world chat. */
class ChannelsTest {

    /**
     * Carl is moved 500 blocks away along x, outside the local radius. The global line reaches him
     * tagged [G], while the local line does not.
     */
    @Test
    void channelShortcutSwitchesChannelAndRadiusLimitsDelivery() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.chat-radius", true);
            harness.run("join Alice", "join Bob", "join Carl", "perm Alice axochat.channel", "move Carl 500 64 0");
            harness.take();

            harness.run("chat Alice hola");
            List<String> global = harness.take();
            assertTrue(global.stream().anyMatch(line -> line.startsWith("[Carl] [G] Alice » hola")));

            // The channel-local shortcut switches Alice's channel, so her next line is tagged [L]
            // and only Bob, who is nearby, gets it.
            harness.run("cmd Alice channel-local", "chat Alice cerca");
            List<String> local = harness.take();
            assertTrue(local.contains("[Alice] Ahora hablas en el canal local."));
            assertTrue(local.stream().anyMatch(line -> line.startsWith("[Bob] [L] Alice » cerca")));
            assertFalse(local.stream().anyMatch(line -> line.startsWith("[Carl]")));

            // Bypass lets a far receiver in; another world stays out even within the radius.
            harness.run("perm Carl axochat.channel.bypass", "world Bob world_nether", "move Bob 0.5 64 0.5", "chat Alice otra");
            List<String> bypass = harness.take();
            assertTrue(bypass.stream().anyMatch(line -> line.startsWith("[Carl] [L] Alice » otra")));
            assertFalse(bypass.stream().anyMatch(line -> line.startsWith("[Bob]")));
        }
    }

    /**
     * With chat-radius off, /channel only says that channels are disabled. Once it is on, an
     * unknown channel, a missing argument and a player without axochat.channel each get their own
     * refusal.
     */
    @Test
    void channelCommandRefusesWrongUseAndShortcutsFollowTheModule() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "perm Alice axochat.channel").take();
            harness.run("cmd Alice channel local");
            assertEquals(List.of("El sistema de canales está desactivado."), harness.received("Alice"));

            harness.configure("config.yml", "modules.chat-radius", true);
            harness.run("cmd Alice channel nada", "cmd Alice channel", "join Bob", "cmd Bob channel local");
            List<String> lines = harness.take();
            assertTrue(lines.contains("[Alice] Ese canal no existe."));
            assertTrue(lines.contains("[Alice] Uso: /channel <canal>"));
            assertTrue(lines.contains("[Bob] No tienes permiso para usar este comando."));

            // Reload rebuilds the shortcuts from the bindings; with the module off they are gone.
            harness.configure("config.yml", "channels.local.command-bindings", List.of("l"));
            harness.run("cmd Alice l");
            assertEquals(List.of("Ahora hablas en el canal local."), harness.received("Alice"));
            // Turning the module off must also unregister the channel-local shortcut, so looking
            // it up in the server command map returns null.
            harness.configure("config.yml", "modules.chat-radius", false);
            assertNull(harness.server.getCommandMap().getCommand("channel-local"));
        }
    }

    /**
     * world and world_nether share a chat group and creative is in none, so Alice's line reaches
     * Bob in the nether but not Carl. chat-radius stays off, so the lines carry no channel tag.
     */
    @Test
    void perWorldChatStaysInTheWorldGroup() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.per-world-chat", true);
            harness.run("join Alice", "join Bob", "join Carl", "world Bob world_nether", "world Carl creative");
            harness.take();

            harness.run("chat Alice hola");
            List<String> grouped = harness.take();
            assertTrue(grouped.stream().anyMatch(line -> line.startsWith("[Bob] Alice » hola")));
            assertFalse(grouped.stream().anyMatch(line -> line.startsWith("[Carl]")));

            // An ungrouped world reaches only itself.
            harness.run("chat Carl solo");
            List<String> alone = harness.take();
            // Carl still gets his own line back.
            assertTrue(alone.stream().anyMatch(line -> line.startsWith("[Carl] Carl » solo")));
            assertFalse(alone.stream().anyMatch(line -> line.startsWith("[Alice]") || line.startsWith("[Bob]")));
        }
    }
}
