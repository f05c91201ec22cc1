/*
 * Checks plugin start and stop and the /axochat admin command. Starting writes config.yml,
 * games.yml, joins.yml and lang/es_ES.yml to the data folder and logs a module summary, and
 * closing the harness disables the plugin. /axochat answers version, modules, help and reload from
 * the console, while a player needs axochat.admin.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Start and stop, and the /axochat admin command. */
class LifecycleTest {

    /**
     * The harness is closed by hand, not with try-with-resources, so the shutdown lines can still
     * be read after close.
     */
    @Test
    void startWritesFilesEnablesModulesAndStopDisablesCleanly() {
        StandInHarness harness = new StandInHarness();
        List<String> start = harness.take();
        assertTrue(start.contains("[console] [AxoChat] Version 1.0.0 ha sido cargada correctamente."));
        assertTrue(start.stream().anyMatch(line -> line.contains("Chat Emojis") && line.contains("ACTIVO")));
        assertTrue(start.stream().anyMatch(line -> line.contains("Resumen Final")));
        assertTrue(start.contains("[console] [AxoChat] El plugin ha sido activado correctamente."));
        for (String file : List.of("config.yml", "games.yml", "joins.yml", "lang/es_ES.yml")) {
            assertTrue(new File(harness.plugin.getDataFolder(), file).isFile(), file);
        }
        harness.close();
        assertFalse(harness.plugin.isEnabled());
        assertTrue(harness.take().contains("[console] [AxoChat] El plugin ha sido desactivado."));
    }

    @Test
    void adminCommandAnswersAndChecksPermission() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.take();
            harness.run("/axochat version");
            assertTrue(harness.received("console").contains("AxoChat versión 1.0.0"));

            harness.run("/axochat modules");
            assertTrue(harness.received("console").stream().anyMatch(line -> line.contains("Estado de Modulos")));

            // configure reloads the plugin, as the reload message shows, so modules.games takes
            // effect without a restart.
            harness.configure("config.yml", "modules.games", true);
            assertTrue(harness.received("console").contains("AxoChat se ha recargado correctamente."));
            assertTrue(harness.plugin.getModuleManager().isModuleEnabled("games"));

            // reload games reloads only games.yml.
            harness.run("/axochat reload games");
            assertEquals(List.of("games.yml recargado."), harness.received("console"));

            // Without axochat.admin, Alice gets no version answer; with it, help lists /axochat
            // reload.
            harness.run("join Alice", "cmd Alice axochat version");
            assertFalse(harness.received("Alice").contains("AxoChat versión 1.0.0"));
            harness.run("perm Alice axochat.admin", "cmd Alice axochat help");
            assertTrue(harness.received("Alice").stream().anyMatch(line -> line.startsWith("/axochat reload")));
        }
    }
}
