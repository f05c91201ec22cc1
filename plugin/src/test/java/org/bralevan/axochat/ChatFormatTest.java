/*
 * Checks chat as others see it: a group format picked by permission with %...% placeholders,
 * legacy & colour codes, and angle-bracket tags refused to senders without permission. It also
 * covers @mentions with their highlight, sound and cooldown.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Formatted chat (groups, placeholders, colours) and @mentions. */
class ChatFormatTest {

    /**
     * Alice holds axochat.group.vip and has died once, so her lines use the vip format with
     * %axochat_deaths% as 1. Bob matches no group and gets the global format.
     */
    @Test
    void chatReachesOthersInTheGroupFormatOfItsPermissionElseTheGlobalOne() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "Chat.Groups.vip.Format", "<gold>[VIP %axochat_deaths%]</gold> %player_name% » %message%",
                    "Chat.Groups.vip.Match", "permission", "Chat.Groups.vip.Permission", "axochat.group.vip");
            harness.run("join Alice", "join Bob", "perm Alice axochat.group.vip", "die Alice");
            harness.take();
            // Alice's &c is taken as a colour code and leaves no text behind, which gives hello
            // there.
            harness.run("chat Alice hello &cthere", "chat Bob hi <red>all");
            // Bob's lines arrive in order: Alice's message, then the warning about his own tags,
            // then his message.
            List<String> bob = harness.received("Bob");
            assertTrue(bob.get(0).startsWith("[VIP 1] Alice » hello there"), bob.toString());
            // Tags without axochat.minimessage are stripped and the sender told so.
            assertEquals("No tienes permisos para usar formatos avanzados en el chat.", bob.get(1));
            assertTrue(bob.get(2).startsWith("Bob » hi all"), bob.toString());

            // An ampersand that starts no colour code stays text.
            harness.run("chat Alice Tom & Jerry");
            assertTrue(harness.received("Bob").get(0).startsWith("[VIP 1] Alice » Tom & Jerry"));
        }
    }

    /**
     * With a 30 second cooldown, the second mention right after the first is refused to Alice and
     * plays no sound. The first mention plays a sound only for Bob, not for Carol or Bo.
     */
    @Test
    void mentionHighlightsAndNotifiesOnlyTheNamedPlayerWithinItsCooldown() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.mentions", true, "mentions.color", "<gold>«@%player%»</gold>", "mentions.cooldown-seconds", 30);
            // Bo's name starts Bob's: "@Bob" mentions Bob alone.
            harness.run("join Alice", "join Bob", "join Carol", "join Bo");
            harness.take();
            harness.run("chat Alice hey @Bob look");
            List<String> lines = harness.take();
            // The name is wrapped by the mentions.color pattern with %player% replaced, and it
            // shows as «@Bob» once the gold tags are rendered away.
            assertTrue(lines.stream().anyMatch(line -> line.startsWith("[Carol] Alice » hey «@Bob» look")), lines.toString());
            assertEquals(List.of("[Bob] (sound) minecraft:entity.experience_orb.pickup"),
                    lines.stream().filter(line -> line.contains("(sound)")).toList());

            harness.run("chat Alice again @Bob");
            lines = harness.take();
            assertTrue(lines.contains("[Alice] Espera antes de mencionar otra vez."), lines.toString());
            assertTrue(lines.stream().noneMatch(line -> line.contains("(sound)")), lines.toString());
        }
    }
}
