/*
 * Appends timestamped chat, command and sign entries to a log file in the plugin data folder, one
 * line per event. Each public method first checks that the "logs" module is enabled and that its
 * own config flag is on, then passes a prefixed message to appendLine. appendLine reads the file
 * name from config on every call, so a config change applies from the next write. Writes share one
 * private lock, so lines from this instance do not interleave, and I/O failures are reported to
 * the plugin logger and otherwise dropped.
 */
package org.bralevan.axochat.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.bralevan.axochat.AxoChat;

public final class ChatLogService {

    /**
     * Zero-padded year/month/day followed by 24-hour time with seconds.
     */
    private static final DateTimeFormatter LOG_TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private final AxoChat plugin;
    /**
     * Guards both the directory creation and the append, so each line is written as a single unit.
     */
    private final Object writeLock = new Object();

    public ChatLogService(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void logChat(String playerName, String message) {
        if (!isLoggingEnabled("logs.log-chat", true)) {
            return;
        }
        appendLine("[CHAT] " + playerName + ": " + message);
    }

    public void logCommand(String playerName, String commandLine) {
        if (!isLoggingEnabled("logs.log-commands", true)) {
            return;
        }
        appendLine("[COMMAND] " + playerName + ": " + commandLine);
    }

    public void logSign(String playerName, String location, String signText) {
        if (!isLoggingEnabled("logs.log-signs", true)) {
            return;
        }
        appendLine("[SIGN] " + playerName + " ha colocado un cartel en " + location + " con el texto: " + signText);
    }

    /**
     * Returns false instead of throwing while the module or config managers are not ready; each
     * null check short-circuits before the next dereference. The default only applies when the key
     * is missing from the config.
     */
    private boolean isLoggingEnabled(String path, boolean defaultValue) {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().isModuleEnabled("logs")
                && plugin.getConfigManager() != null
                && plugin.getConfigManager().getConfig() != null
                && plugin.getConfigManager().getConfig().getBoolean(path, defaultValue);
    }

    private void appendLine(String message) {
        // The file name is resolved against the data folder on every write and defaults to
        // logs.txt.
        Path logFile = plugin.getDataFolder().toPath().resolve(
                plugin.getConfigManager().getConfig().getString("logs.file-name", "logs.txt")
        );
        // The line, including its timestamp and the platform line separator, is built outside the
        // lock so the locked section holds only file I/O.
        String line = "[" + LOG_TIMESTAMP.format(LocalDateTime.now()) + "] " + message + System.lineSeparator();
        synchronized (writeLock) {
            try {
                // Does nothing if the folder already exists, and lets the first write succeed when
                // it does not.
                Files.createDirectories(logFile.getParent());
                // CREATE plus APPEND makes the file on first use and otherwise adds to its end
                // without truncating.
                Files.writeString(logFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                plugin.getLogger().severe("No se ha podido escribir en el archivo de registro: " + exception.getMessage());
            }
        }
    }
}
