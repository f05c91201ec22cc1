/*
 * Tests the axochat placeholder expansion and how the plugin follows PlaceholderAPI, Vault and
 * LuckPerms being enabled and disabled while it runs. Both tests start from startWithHookConfigs,
 * which writes config files into plugins/Vault and plugins/LuckPerms before any player joins.
 * Those files give Alice a balance of 250.5 and put her in an admin group with a &c[Admin] prefix.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Statistic;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The PlaceholderAPI expansion, and PlaceholderAPI, Vault and LuckPerms coming and going at runtime. */
class DependencyHooksTest {

    /**
     * The caller owns the returned harness and must close it; both tests do so with
     * try-with-resources.
     */
    private static StandInHarness startWithHookConfigs() throws Exception {
        StandInHarness harness = new StandInHarness();
        Path plugins = harness.server.getRoot().toPath().resolve("plugins");
        Files.createDirectories(plugins.resolve("Vault"));
        Files.writeString(plugins.resolve("Vault/config.yml"), "balances: {Alice: 250.5}\n");
        Files.createDirectories(plugins.resolve("LuckPerms"));
        Files.writeString(plugins.resolve("LuckPerms/config.yml"),
                "groups: {admin: {weight: 100, prefix: \"&c[Admin] \"}}\nusers: {Alice: {primary: admin, groups: [admin]}}\n");
        return harness;
    }

    @Test
    void expansionResolvesAxochatPlaceholdersFromPlayerState() throws Exception {
        try (StandInHarness harness = startWithHookConfigs()) {
            harness.run("join Alice", "join Bob", "plugin enable PlaceholderAPI", "plugin enable Vault", "plugin enable LuckPerms", "die Bob Alice");
            StandInPlayer alice = harness.server.player("Alice");
            // 108,000 ticks of play time are 5,400 seconds at 20 ticks a second, or 1.5 hours,
            // which %axochat_playtime_hours% prints as 1.5.
            alice.setStatistic(Statistic.PLAY_ONE_MINUTE, 108_000);

            // die Bob Alice makes Alice the killer, so she has 1 kill and 0 deaths. Her balance of
            // 250.5 prints with two decimals as 250.50.
            assertEquals("&c[Admin] |250.50|1.5|10|1|0", PlaceholderAPI.setPlaceholders(alice,
                    "%axochat_rank%|%axochat_balance%|%axochat_playtime_hours%|%axochat_hearts%|%axochat_kills%|%axochat_deaths%"));
            // Bob has no LuckPerms group and no balance, so rank falls back to Default and balance
            // to 0.00.
            assertEquals("Default|0.00|0|1", PlaceholderAPI.setPlaceholders(harness.server.player("Bob"),
                    "%axochat_rank%|%axochat_balance%|%axochat_kills%|%axochat_deaths%"));
        }
    }

    @Test
    void pluginsEnabledAndDisabledAtRuntimeRefreshHooks() throws Exception {
        try (StandInHarness harness = startWithHookConfigs()) {
            harness.configure("config.yml", "Chat.Groups", Map.of("admin", Map.of("Format", "%prefix%%player_name% > %message% (%axochat_balance%)")));
            harness.run("join Alice", "plugin enable PlaceholderAPI");
            PlaceholderExpansion expansion = PlaceholderExpansion.registered("axochat");
            assertSame(harness.plugin.getPlaceholderExpansion(), expansion);

            // Enabling Vault and LuckPerms afterwards keeps the same expansion object registered.
            harness.run("plugin enable Vault", "plugin enable LuckPerms");
            assertSame(expansion, PlaceholderExpansion.registered("axochat"));
            harness.take();
            harness.run("chat Alice hola");
            assertTrue(harness.received("Alice").get(0).startsWith("[Admin] Alice > hola (250.50)"));

            // With LuckPerms and PlaceholderAPI off, the expansion is dropped and Alice's line
            // falls back to the global format.
            harness.run("plugin disable LuckPerms", "plugin disable PlaceholderAPI");
            assertNull(harness.plugin.getPlaceholderExpansion());
            harness.take();
            harness.run("chat Alice hola");
            assertTrue(harness.received("Alice").get(0).startsWith("Alice » hola"));

            harness.run("plugin enable PlaceholderAPI");
            assertSame(harness.plugin.getPlaceholderExpansion(), PlaceholderExpansion.registered("axochat"));
        }
    }
}
