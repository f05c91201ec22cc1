/*
 * Checks that /mutechat needs its permission, and that while chat is muted a plain player's line
 * is refused with a notice while a holder of the bypass permission still reaches everyone. It also
 * checks that a second /mutechat lifts the mute.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /mutechat, and chat refused while muted unless the player holds the bypass. */
class MuteChatTest {

    @Test
    void muteChatTogglesAndRefusesChatExceptWithBypass() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob", "perm Bob axochat.mutechat.bypass");
            // Drops the join output so the next received() call sees only this test's lines.
            harness.take();
            harness.run("cmd Alice mutechat", "chat Alice still open");
            assertEquals("No tienes permiso para usar este comando.", harness.received("Alice").get(0));

            // Sent from the console; the mute notice is broadcast, which is why Alice receives it.
            harness.run("/mutechat");
            assertEquals(List.of("El chat ha sido silenciado."), harness.received("Alice"));
            harness.run("chat Alice hello", "chat Bob bypass talk");
            List<String> alice = harness.received("Alice");
            assertEquals("El chat global ha sido silenciado por un administrador.", alice.get(0));
            assertTrue(alice.get(1).startsWith("Bob » bypass talk"), alice.toString());
            // Exactly two lines: Alice's own muted message never appears in her chat.
            assertEquals(2, alice.size());

            harness.run("/mutechat", "chat Alice free again");
            alice = harness.received("Alice");
            assertEquals("El chat vuelve a estar activo.", alice.get(0));
            assertTrue(alice.get(1).startsWith("Alice » free again"), alice.toString());
        }
    }
}
