/*
 * Sends offending chat through each filter and checks what the sender and others receive: a
 * censored line, a refusal warning, or a configured action. It also checks that each bypass
 * permission lets the same text through. Filter actions, the advertising whitelist, the unicode
 * warning limit and the anti-spam delay are changed through configure.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Anti-spam, anti-unicode, anti-advertising, caps and word filters, and their bypasses. */
class FiltersTest {

    /**
     * Of Alice's five lines, only the first is delivered, with the banned word masked as ***. The
     * IP, the domain, the all-caps line and the run of Ω each give her a warning, so Bob sees just
     * one line.
     */
    @Test
    void offendingChatIsBlockedWarnedOrCensoredAndBypassesPass() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "join Bob");
            harness.take();
            harness.run("chat Alice eres un idiota amigo", "chat Alice entra a 192.168.1.20 ya", "chat Alice visita midominio.com ahora",
                    "chat Alice HOLA A TODOS AQUI", "chat Alice ΩΩΩΩΩ ok");
            List<String> lines = harness.take();
            // lines.get(0) is Alice's own copy of the censored line, which is why skip(1) leaves
            // just her four warnings, in order.
            assertTrue(lines.get(0).startsWith("[Alice] Alice » eres un *** amigo"), lines.toString());
            assertEquals(List.of("[Alice] No está permitido hacer publicidad en el chat.", "[Alice] No está permitido hacer publicidad en el chat.",
                    "[Alice] No abuses de las mayúsculas.", "[Alice] Tu mensaje contiene demasiados caracteres no permitidos."),
                    lines.stream().filter(line -> line.startsWith("[Alice]")).skip(1).toList());
            assertEquals(1, lines.stream().filter(line -> line.startsWith("[Bob]")).count());

            harness.run("perm Alice axochat.ad.bypass", "perm Alice axochat.caps.bypass", "perm Alice axochat.filter.bypass",
                    "perm Alice axochat.unicode.bypass", "chat Alice BYPASS idiota 1.2.3.4 ΩΩΩ");
            assertTrue(harness.received("Bob").get(0).startsWith("Alice » BYPASS idiota 1.2.3.4 ΩΩΩ"));
        }
    }

    /**
     * CANCEL refuses a line that has a banned word, and the whitelisted domain passes. With
     * max-warnings 1, the second unicode offence runs the configured command with %player% filled
     * in, instead of giving a second warning.
     */
    @Test
    void configuredActionsApply() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("bannedwords.yml", "action", "CANCEL");
            harness.configure("config.yml", "filters.advertising.whitelist", List.of("miservidor.com"), "anti-unicode.max-warnings", 1,
                    "anti-unicode.run-commands", List.of("broadcast Castigo para %player%"));
            harness.run("join Alice", "join Bob");
            harness.take();
            harness.run("chat Alice eres un idiota", "chat Alice entra en miservidor.com", "chat Alice ΩΩΩΩΩ", "chat Alice ΩΩΩΩΩ");
            assertEquals(List.of("Tu mensaje contiene palabras bloqueadas.", "Alice » entra en miservidor.com [❤ 🔥 😂]",
                    "Tu mensaje contiene demasiados caracteres no permitidos.", "Castigo para Alice"), harness.received("Alice"));
        }
    }

    /**
     * Alice's second line comes too soon and gets the delay warning. Bob holds the bypass, so both
     * his lines go out, and Alice receives four lines: her message, the warning and Bob's two.
     */
    @Test
    void antiSpamRefusesQuickAndRepeatedMessages() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.configure("config.yml", "modules.anti-spam", true);
            harness.run("join Alice", "join Bob", "perm Bob axochat.antispam.bypass");
            harness.take();
            harness.run("chat Alice hello there", "chat Alice something else", "chat Bob one line", "chat Bob two line");
            List<String> alice = harness.received("Alice");
            assertEquals("Por favor, espera antes de enviar otro mensaje o comando.", alice.get(1));
            assertEquals(4, alice.size(), alice.toString());

            // A delay of 0 leaves only the similarity check. hello there! is refused because it is
            // close to the earlier hello there, while brand new words passes.
            harness.configure("config.yml", "anti-spam.message-delay", 0);
            harness.take();
            harness.run("chat Alice hello there!", "chat Alice brand new words");
            alice = harness.received("Alice");
            assertEquals("No envies mensajes tan parecidos de forma repetida.", alice.get(0));
            assertTrue(alice.get(1).startsWith("Alice » brand new words"), alice.toString());
        }
    }
}
