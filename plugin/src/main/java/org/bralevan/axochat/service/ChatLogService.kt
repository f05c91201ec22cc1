/*
 * Appends timestamped chat, command and sign-placement lines to a text file in the plugin's data
 * folder. Each public log method checks that the logs module is enabled and that its own config
 * flag is set (default true) before building a tagged line. appendLine reads the file name from
 * config on every write and serializes writes through one lock.
 */
package org.bralevan.axochat.service

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.manager.ConfigManager
import org.bralevan.axochat.manager.ModuleManager
import org.bukkit.configuration.file.FileConfiguration

class ChatLogService(
    private val plugin: AxoChat
) {
    /**
     * Shared by all writes of this instance so that concurrent lines are not interleaved in the
     * file.
     */
    private val writeLock = Any()

    fun logChat(playerName: String, message: String) {
        if (!isLoggingEnabled("logs.log-chat", true)) {
            return
        }

        appendLine("[CHAT] $playerName: $message")
    }

    fun logCommand(playerName: String, commandLine: String) {
        if (!isLoggingEnabled("logs.log-commands", true)) {
            return
        }

        appendLine("[COMMAND] $playerName: $commandLine")
    }

    fun logSign(playerName: String, location: String, signText: String) {
        if (!isLoggingEnabled("logs.log-signs", true)) {
            return
        }

        appendLine("[SIGN] $playerName ha colocado un cartel en $location con el texto: $signText")
    }

    private fun isLoggingEnabled(path: String, defaultValue: Boolean): Boolean {
        val moduleManager: ModuleManager? = plugin.getModuleManager()
        val configManager: ConfigManager? = plugin.getConfigManager()
        // If the managers or the config are not available yet, nothing is logged.
        if (moduleManager == null || configManager == null || configManager.getConfig() == null) {
            return false
        }

        return moduleManager.isModuleEnabled("logs")
            && configManager.getConfig()
                .getBoolean(path, defaultValue)
    }

    private fun appendLine(message: String) {
        val config: FileConfiguration = plugin.getConfigManager().getConfig()
        // The file name is read on every write, so a config reload applies from the next line on.
        // The default is logs.txt.
        val logFile: Path = plugin.getDataFolder().toPath()
            .resolve(config.getString("logs.file-name", "logs.txt"))
        // Each line starts with the local time in brackets, formatted yyyy/MM/dd HH:mm:ss, and
        // ends with the platform line separator.
        val line: String = "[" + LOG_TIMESTAMP.format(LocalDateTime.now()) + "] " + message + System.lineSeparator()

        synchronized(writeLock) {
            try {
                Files.createDirectories(logFile.getParent())
                Files.writeString(
                    logFile,
                    line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
                )
            } catch (exception: IOException) {
                // A failed write is logged at severe level and the line is dropped. The caller is
                // not told.
                plugin.getLogger().severe("No se ha podido escribir en el archivo de registro: " + exception.message)
            }
        }
    }

    private companion object {
        val LOG_TIMESTAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
    }
}
