/*
 * Scans the plugin's main sources for string literals passed to message-reading calls and checks
 * that each such path exists in the loaded language file. It then checks the default language, the
 * extra data-folder files and the banned-word list.
 */
package org.bralevan.axochat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The shipped plugin.yml, config files and language file, as ConfigManager and LanguageManager load them. */
class ResourcesTest {
    /**
     * Matches a call to one of these method names and captures its argument text, allowing at most
     * one level of nested parentheses; for example, getMessage(prefix("x.y")) captures
     * prefix("x.y"). Deeper nesting is not matched.
     */
    private static final Pattern MESSAGE_CALL = Pattern.compile(
            "\\b(getMessage|getMessageList|sendParsed|sendMiniMessage|sendMini|sendMiniMessageWarning|sendLocalized|message)\\(([^()]*(?:\\([^()]*\\))?[^()]*)\\)");
    /**
     * A quoted literal with at least one dot that starts with a lowercase letter, such as
     * "modules.spy"; other string arguments are skipped.
     */
    private static final Pattern PATH = Pattern.compile("\"([a-z][a-zA-Z0-9_-]*(?:\\.[a-zA-Z0-9_-]+)+)\"");
    /** Built, but registered by nothing in this version: JoinsManager announces joins and quits. */
    private static final Set<String> NOT_REGISTERED = Set.of("JoinQuitModule.java");

    @Test
    void everyMessagePathTheCodeReadsResolves() throws IOException {
        Set<String> paths = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            // Both Java and Kotlin sources are scanned; files in NOT_REGISTERED are skipped since
            // nothing registers them.
            for (Path file : files.filter(f -> f.toString().endsWith(".java") || f.toString().endsWith(".kt"))
                    .filter(f -> !NOT_REGISTERED.contains(f.getFileName().toString())).collect(Collectors.toList())) {
                Matcher call = MESSAGE_CALL.matcher(Files.readString(file));
                while (call.find()) {
                    Matcher path = PATH.matcher(call.group(2));
                    while (path.find()) {
                        paths.add(path.group(1));
                    }
                }
            }
        }
        // Guards against the patterns matching nothing, which would let the next check pass with
        // an empty set.
        assertTrue(paths.size() > 50, "message reads found: " + paths.size());
        try (StandInHarness harness = new StandInHarness()) {
            assertEquals("es_ES", harness.plugin.getConfigManager().getConfig().getString("language.default"));
            // Collects every missing path, so a failure names all of them at once.
            List<String> missing = paths.stream().filter(path -> !harness.plugin.getLanguageManager().contains(path)).collect(Collectors.toList());
            assertEquals(List.of(), missing);
            for (String file : List.of("AutoBroadcast.yml", "bannedwords.yml", "ChatBot.yml", "games.yml", "emojis.yml", "joins.yml", "centinela.yml")) {
                assertTrue(Files.isRegularFile(harness.plugin.getDataFolder().toPath().resolve(file)), file);
            }
            assertFalse(harness.plugin.getConfigManager().getBannedWords().getStringList("words").isEmpty());
        }
    }
}
