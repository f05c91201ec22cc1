/*
 * Checks that staff chat reaches holders of axochat.staffchat and the console, but not other
 * players. It covers a one-off /staffchat message, the /sc toggle, and a chat line that starts
 * with "#". It also checks that the console must give a message.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /staffchat one-off and toggle, and the "#" prefix in chat, delivered to staff only. */
class StaffChatTest {

    @Test
    void staffChatReachesOnlyStaffAndTheConsole() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "join Carol", "perm Bob axochat.staffchat", "perm Carol axochat.staffchat");
            harness.take();
            harness.run("cmd Alice staffchat hi", "cmd Bob staffchat secret once");
            List<String> lines = harness.take();
            assertEquals(List.of("[Alice] No tienes permiso para usar este comando.", "[Bob] [STAFF] Bob » secret once",
                    "[Carol] [STAFF] Bob » secret once", "[console] [STAFF] Bob » secret once"), lines);

            // The first sc turns the toggle on, so Bob's next chat goes to staff; the second turns
            // it off, so his following line is public.
            harness.run("cmd Bob sc", "chat Bob toggled line", "cmd Bob sc", "chat Bob public line", "chat Carol # prefixed");
            lines = harness.take();
            assertTrue(lines.contains("[Bob] Chat de staff activado: tus mensajes irán al staff."), lines.toString());
            assertTrue(lines.contains("[Carol] [STAFF] Bob » toggled line"), lines.toString());
            // The "#" and the space after it are stripped from the delivered text.
            assertTrue(lines.contains("[Bob] [STAFF] Carol » prefixed"), lines.toString());
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("[Alice] Bob » public line")), lines.toString());
            assertTrue(lines.stream().noneMatch(line -> line.startsWith("[Alice]") && (line.contains("toggled") || line.contains("prefixed"))), lines.toString());

            harness.run("/staffchat");
            assertEquals(List.of("Uso: staffchat <mensaje>"), harness.received("console"));
        }
    }
}
