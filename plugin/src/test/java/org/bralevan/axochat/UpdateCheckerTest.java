/*
 * Checks that an update check with no network logs a warning while the plugin stays enabled, and
 * that isNewerVersion compares dotted versions part by part as numbers.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bralevan.axochat.utils.UpdateChecker;
import org.junit.jupiter.api.Test;

/** The update check's version comparison, and its request failing quietly offline. */
class UpdateCheckerTest {

    @Test
    void offlineCheckWarnsAndStartGoesOn() {
        try (StandInHarness harness = new StandInHarness()) {
            // Reads the output printed since the harness started, where the failed check's warning
            // appears.
            assertTrue(harness.take().stream().anyMatch(line -> line.startsWith("[log WARNING AxoChat] No se pudo comprobar si hay actualizaciones: ")));
            assertTrue(harness.plugin.isEnabled());
        }
    }

    @Test
    void isNewerVersionComparesPartsAsNumbers() {
        assertTrue(UpdateChecker.isNewerVersion("1.0.1", "1.0.0"));
        assertTrue(UpdateChecker.isNewerVersion("1.10.0", "1.9.2"));
        assertFalse(UpdateChecker.isNewerVersion("1.0.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.0.0", "1.0.1"));
        assertTrue(UpdateChecker.isNewerVersion("1.0.0.1", "1.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.0", "1.0.0"));
        assertFalse(UpdateChecker.isNewerVersion("1.2", "1.2.0.1"));
        assertTrue(UpdateChecker.isNewerVersion("1.3.0-beta", "1.2.9"));
    }
}
