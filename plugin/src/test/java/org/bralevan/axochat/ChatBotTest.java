/*
 * Checks what happens after a chat line is accepted: a delayed bot reply, a warning when the
 * chat-bubbles module is turned on, and chat and commands written to logs.txt in the data folder.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What follows a chat line: chat bot, chat bubbles, chat logs. */
class ChatBotTest {

    /**
     * Only the first line matches a bot trigger. Twenty ticks later, one second, Alice has exactly
     * one reply, so nada triggered nothing.
     */
    @Test
    void matchingChatGetsTheBotReplyASecondLater() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.run("join Alice", "chat Alice Hola Bot, que tal", "chat Alice nada");
            harness.take();
            harness.server.runTicks(20);
            assertEquals(List.of("¡Hola, Alice!"), harness.received("Alice"));
        }
    }

    @Test
    void chatBubblesOnlyWarnThatTheyAreExperimental() {
        try (StandInHarness harness = new StandInHarness()) {
            harness.take();
            harness.configure("config.yml", "modules.chat-bubbles", true);
            assertTrue(harness.take().contains("[log WARNING AxoChat] [AxoChat] El modulo 'chat-bubbles' sigue siendo experimental."));
        }
    }

    @Test
    void logsWriteChatAndCommandsToTheLogFile() throws Exception {
        try (StandInHarness harness = new StandInHarness()) {
            File log = new File(harness.plugin.getDataFolder(), "logs.txt");
            harness.run("join Alice", "chat Alice antes");
            // No log file exists while the logs module is off.
            assertFalse(log.exists());

            harness.configure("config.yml", "modules.logs", true);
            harness.run("chat Alice hola", "cmd Alice emojis");
            // Turning log-commands off leaves /rules out of the log, while chat is still written.
            harness.configure("config.yml", "logs.log-commands", false);
            harness.run("cmd Alice rules", "chat Alice adios");
            // The first 22 characters of each log line are cut off, so only the kind, the name and
            // the text are compared.
            List<String> lines = Files.readAllLines(log.toPath()).stream().map(line -> line.substring(22)).toList();
            assertEquals(List.of("[CHAT] Alice: hola", "[COMMAND] Alice: /emojis", "[CHAT] Alice: adios"), lines);
        }
    }
}
