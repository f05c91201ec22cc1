/*
 * Moves config.yml from schema 0 to schema 1 in two steps: migrateMainConfig rewrites the loaded
 * YAML in memory and raises a pending flag, and commitMainSchemaVersion later writes version 1
 * into the separate config-schema.yml marker and clears that flag. The stored version comes only
 * from the marker file, where a missing file, a missing key, a negative number or a read error all
 * count as 0, and a version above 1 blocks both migration and commit. The old keys chat.format and
 * chat.groups or chat.Groups are copied into Chat.Format and Chat.Groups only where the new key is
 * absent. When both keys exist with different values, a warning is logged and both are left in
 * place.
 */
package org.bralevan.axochat.core.config

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

import org.bralevan.axochat.AxoChat
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration

/**
 * Gestiona las actualizaciones de esquema de `config.yml`.
 *
 * Si el archivo está en esquema 0, migra `chat.format` y `chat.groups` al formato actual
 * `Chat.Format` y `Chat.Groups`.
 */
class ConfigSchemaMigrator(private val plugin: AxoChat) {

    companion object {
        private const val CURRENT_SCHEMA_VERSION = 1
        private const val SCHEMA_FILE_NAME = "config-schema.yml"
    }

    /**
     * The File is rebuilt from plugin.dataFolder on each access.
     */
    private val schemaFile: File
        get() = File(plugin.dataFolder, SCHEMA_FILE_NAME)
    /**
     * This is set only when migrateMainConfig finds a stored version below 1, and it is cleared at
     * the start of each migration and after a successful commit.
     */
    private var mainSchemaUpgradePending = false

    /**
     * Migra en memoria el `config.yml` de esquema 0 a esquema 1.
     *
     * No elimina la clave vieja. La versión queda pendiente hasta que se llame a
     * [commitMainSchemaVersion].
     *
     * @return Rutas migradas o inicializadas por esta operación.
     */
    fun migrateMainConfig(
        fileName: String,
        target: YamlConfiguration,
        defaults: YamlConfiguration
    ): List<String> {
        // The flag is reset first, so any early return, such as for another file name, leaves
        // nothing pending.
        mainSchemaUpgradePending = false
        // Only config.yml is migrated, matched case-insensitively; any other file gets an empty
        // list.
        if (!fileName.equals("config.yml", ignoreCase = true)) {
            return emptyList()
        }

        val storedVersion = readSchemaVersion()
        // A newer marker, for example version 2, is never downgraded, so the method only logs and
        // stops.
        if (storedVersion > CURRENT_SCHEMA_VERSION) {
            plugin.logger.warning(
                "[Config] config-schema.yml usa la versión $storedVersion, superior a la compatible " +
                    "$CURRENT_SCHEMA_VERSION. No se aplicarán migraciones de esquema para evitar degradar datos."
            )
            return emptyList()
        }
        // A stored version of 1 is already current, so nothing is done and nothing is logged.
        if (storedVersion >= CURRENT_SCHEMA_VERSION) {
            return emptyList()
        }

        // The flag is raised even if no paths end up changed, because the marker still needs
        // writing.
        mainSchemaUpgradePending = true
        val migratedPaths = mutableListOf<String>()
        // Paths are added in the order Chat.Format and then Chat.Groups.
        migrateChatFormat(target, defaults, migratedPaths)
        return migratedPaths
    }

    /** Indica si existe una migración de formato pendiente de persistir en `config.yml`. */
    fun isMainSchemaUpgradePending(): Boolean = mainSchemaUpgradePending

    /**
     * Guarda la versión actual del esquema, respaldando antes el archivo previo si existe.
     *
     * @return `true` cuando el marcador quedó actualizado.
     */
    fun commitMainSchemaVersion(): Boolean {
        val storedVersion = readSchemaVersion()
        // The marker is read again here, so a version newer than 1 makes the commit return false
        // without touching any file.
        if (storedVersion > CURRENT_SCHEMA_VERSION) return false

        return try {
            schemaFile.parentFile?.let { directory ->
                if (!directory.exists()) Files.createDirectories(directory.toPath())
            }
            // An existing marker is first copied to a uniquely named backup; the copy does not
            // replace existing files, so a name clash surfaces as an IOException.
            if (schemaFile.exists()) {
                val backupFile = File(plugin.dataFolder, schemaBackupName())
                Files.copy(schemaFile.toPath(), backupFile.toPath())
                plugin.logger.info("[Config] Respaldo de $SCHEMA_FILE_NAME creado: ${backupFile.name}")
            }

            val schema = YamlConfiguration().apply {
                set("version", CURRENT_SCHEMA_VERSION)
            }
            // The random UUID makes the temporary name unique per call, and keeping it in the data
            // folder puts it in the same directory as the target for the move.
            val temporaryFile = File(plugin.dataFolder, "$SCHEMA_FILE_NAME.${UUID.randomUUID()}.tmp")
            try {
                // The full YAML is written to the temporary file first, so the marker is replaced
                // by a single move rather than written in place.
                Files.writeString(
                    temporaryFile.toPath(),
                    schema.saveToString(),
                    StandardCharsets.UTF_8
                )
                try {
                    // An atomic replace is tried first, and a plain replacing move is used only
                    // when the file system rejects atomic moves.
                    Files.move(
                        temporaryFile.toPath(),
                        schemaFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporaryFile.toPath(),
                        schemaFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING
                    )
                }
            } finally {
                // After a successful move the temporary file is already gone, so this only removes
                // a leftover after a failure.
                Files.deleteIfExists(temporaryFile.toPath())
            }

            // The flag is cleared only after the move succeeds; on an IOException it stays true
            // and the method returns false.
            mainSchemaUpgradePending = false
            true
        } catch (exception: IOException) {
            plugin.logger.severe("[Config] No se pudo actualizar $SCHEMA_FILE_NAME: ${exception.message}")
            false
        }
    }

    private fun readSchemaVersion(): Int {
        // With no marker file, the config is treated as schema 0.
        if (!schemaFile.exists()) return 0
        return try {
            val schema = YamlConfiguration.loadConfiguration(schemaFile)
            // A marker without a version key is logged and treated as 0, which is kept apart from
            // a value that is present.
            if (!schema.contains("version")) {
                plugin.logger.warning("[Config] $SCHEMA_FILE_NAME no contiene 'version'; se tratará como esquema 0.")
                0
            } else {
                schema.getInt("version", 0).also { version ->
                    if (version < 0) {
                        plugin.logger.warning("[Config] Versión de esquema negativa en $SCHEMA_FILE_NAME; se tratará como 0.")
                        // This return leaves readSchemaVersion itself, so a stored -3 yields 0.
                        return 0
                    }
                }
            }
        } catch (exception: Exception) {
            plugin.logger.warning(
                "[Config] No se pudo leer $SCHEMA_FILE_NAME; se tratará como esquema 0: ${exception.message}"
            )
            0
        }
    }

    private fun migrateChatFormat(
        target: YamlConfiguration,
        defaults: YamlConfiguration,
        migratedPaths: MutableList<String>
    ) {
        // The true argument ignores defaults, so only keys actually present in the file count.
        val hasCurrentFormat = target.contains("Chat.Format", true)
        val hasLegacyFormat = target.contains("chat.format", true)
        val legacyFormat = target.getString("chat.format")
        if (!hasCurrentFormat) {
            // The format from the bundled defaults is preferred, and the hardcoded format is used
            // only if the defaults lack Chat.Format.
            val defaultFormat = defaults.getString("Chat.Format", "<gray>%player_name% » %message%</gray>")
            // A legacy value that is null, "" or only spaces is replaced by the default format
            // rather than copied.
            target.set("Chat.Format", if (legacyFormat.isNullOrBlank()) defaultFormat else legacyFormat)
            copyComments(defaults, target, "Chat.Format")
            migratedPaths.add("Chat.Format")
        } else if (hasLegacyFormat && legacyFormat != target.getString("Chat.Format")) {
            warnConflict("chat.format", "Chat.Format")
        }

        val currentGroups = target.getConfigurationSection("Chat.Groups")
        // chat.Groups is checked before chat.groups, and the first one that is a section is used.
        val legacyGroups = firstSection(target, "chat.Groups", "chat.groups")
        if (currentGroups == null) {
            when {
                // The legacy groups are copied together with their per-key comments, whereas the
                // defaults branch below copies values only.
                legacyGroups != null -> {
                    copySection(legacyGroups, target, "Chat.Groups")
                    copyComments(defaults, target, "Chat.Groups")
                }
                defaults.isConfigurationSection("Chat.Groups") -> {
                    restoreSection(defaults.getConfigurationSection("Chat.Groups")!!, target, "Chat.Groups")
                    copyComments(defaults, target, "Chat.Groups")
                }
            }
            // This is recorded whenever Chat.Groups was missing, whichever branch ran.
            migratedPaths.add("Chat.Groups")
        } else if (legacyGroups != null && normalizedValues(currentGroups) != normalizedValues(legacyGroups)) {
            warnConflict("chat.Groups", "Chat.Groups")
        }
    }

    private fun firstSection(config: YamlConfiguration, vararg paths: String): ConfigurationSection? {
        return paths.firstNotNullOfOrNull { path -> config.getConfigurationSection(path) }
    }

    /**
     * Nested sections are walked recursively; each leaf value is set under targetPath and takes
     * the comments of its source key.
     */
    private fun copySection(source: ConfigurationSection, target: YamlConfiguration, targetPath: String) {
        if (!target.isConfigurationSection(targetPath)) target.createSection(targetPath)
        source.getKeys(false).forEach { key ->
            val childPath = "$targetPath.$key"
            when (val child = source.get(key)) {
                is ConfigurationSection -> copySection(child, target, childPath)
                else -> {
                    target.set(childPath, child)
                    copyComments(source, target, key, childPath)
                }
            }
        }
    }

    /**
     * This walks the tree the same way as copySection but copies no comments.
     */
    private fun restoreSection(source: ConfigurationSection, target: YamlConfiguration, targetPath: String) {
        if (!target.isConfigurationSection(targetPath)) target.createSection(targetPath)
        source.getKeys(false).forEach { key ->
            val childPath = "$targetPath.$key"
            when (val child = source.get(key)) {
                is ConfigurationSection -> restoreSection(child, target, childPath)
                else -> target.set(childPath, child)
            }
        }
    }

    /**
     * Turns a section into nested maps, for example a section {a: {b: 1}} becomes {a={b=1}}.
     */
    private fun normalizedValues(section: ConfigurationSection): Map<String, Any?> = buildMap {
        section.getKeys(false).forEach { key ->
            put(key, when (val value = section.get(key)) {
                is ConfigurationSection -> normalizedValues(value)
                else -> value
            })
        }
    }

    /**
     * Existing comments on the target are never overwritten, and targetPath defaults to sourcePath
     * for same-path copies.
     */
    private fun copyComments(
        source: ConfigurationSection,
        target: YamlConfiguration,
        sourcePath: String,
        targetPath: String = sourcePath
    ) {
        // If the comment API is missing at runtime, the NoSuchMethodError is swallowed and the
        // comments are simply skipped.
        try {
            if (target.getComments(targetPath).isEmpty()) {
                target.setComments(targetPath, source.getComments(sourcePath))
            }
            if (target.getInlineComments(targetPath).isEmpty()) {
                target.setInlineComments(targetPath, source.getInlineComments(sourcePath))
            }
        } catch (_: NoSuchMethodError) {
            // Compatibilidad con implementaciones antiguas de SnakeYAML/Bukkit.
        }
    }

    private fun warnConflict(oldPath: String, newPath: String) {
        plugin.logger.warning(
            "[Config] Hay claves antiguas y nuevas con valores distintos ('$oldPath' y '$newPath'). " +
                "Se conservarán ambas; el formato actual '$newPath' tiene prioridad."
        )
    }

    /**
     * A millisecond timestamp plus the first 8 characters of a random UUID keeps backups made in
     * the same millisecond apart.
     */
    private fun schemaBackupName(): String {
        val timestamp = LocalDateTime.now()
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss_SSS"))
        val randomSuffix = UUID.randomUUID().toString().take(8)
        return "config-schema_backup_${timestamp}_$randomSuffix.yml"
    }
}
