/*
 * Loads per-language YAML message files from the plugin's lang folder and resolves message text
 * for a player or the console. load() reads language settings from the main config, creates the
 * folder, installs bundled files or migrates a legacy Messages.yml, then rebuilds the languages
 * map from every .yml file found. A lookup picks the player's client language when auto-detection
 * is on and that language is loaded, otherwise the configured default, then walks a de-duplicated
 * fallback chain until a file holds the path. Before load() has run the map is empty, so lookups
 * return their default value.
 */
package org.bralevan.axochat.manager

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import org.bralevan.axochat.AxoChat
import org.bukkit.command.CommandSender
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

open class LanguageManager(private val plugin: AxoChat) {

    /**
     * Keyed by normalized language code, filled in case-insensitive file-name order, so the first
     * key belongs to the alphabetically first file and serves as the last-resort default.
     */
    private val languages: LinkedHashMap<String, YamlConfiguration> = LinkedHashMap()
    private var defaultLanguage: String = "es_ES"
    private var autoDetectClient: Boolean = true
    private var fallbackLanguage: String = "en_US"
    /**
     * Extra codes tried after fallbackLanguage; reloadSettings drops blank entries.
     */
    private var fallbackLanguages: List<String> = listOf("en_US")

    open fun load() {
        reloadSettings()

        val languageFolder = ensureLanguageFolder()
        ensureBundledLanguageFiles(languageFolder)
        loadLanguageFiles(languageFolder)

        plugin.logger.info("[AxoChat Lang] Idiomas cargados: ${languages.keys.joinToString(", ")}")
    }

    open fun reload() {
        load()
    }

    /**
     * With no explicit default the path itself is returned when no language defines it.
     */
    open fun getMessage(path: String?): String? {
        return getMessage(null as Player?, path, path)
    }

    open fun getMessage(path: String?, defaultValue: String?): String? {
        return getMessage(null as Player?, path, defaultValue)
    }

    open fun getMessage(sender: CommandSender?, path: String?): String? {
        // Senders that are not players, such as the console, become null and get the configured
        // default language.
        return getMessage(sender as? Player, path, path)
    }

    open fun getMessage(sender: CommandSender?, path: String?, defaultValue: String?): String? {
        return getMessage(sender as? Player, path, defaultValue)
    }

    open fun getMessage(player: Player?, path: String?): String? {
        return getMessage(player, path, path)
    }

    open fun getMessage(player: Player?, path: String?, defaultValue: String?): String? {
        val language = resolveLanguage(player)
        // A null path throws NullPointerException; a key missing from every language in the chain
        // yields defaultValue.
        return findString(language, path!!) ?: defaultValue
    }

    open fun getMessageList(player: Player?, path: String?): List<String> {
        val language = resolveLanguage(player)
        // Missing everywhere gives an empty list, never null.
        return findStringList(language, path!!) ?: emptyList()
    }

    open fun contains(path: String?): Boolean {
        return contains(null, path)
    }

    open fun contains(player: Player?, path: String?): Boolean {
        val language = resolveLanguage(player)
        for (fallback in fallbackChain(language)) {
            val config = languages[fallback]
            // The second argument ignores in-memory defaults, so only keys actually written in a
            // file count.
            if (config != null && config.contains(path!!, true)) return true
        }
        return false
    }

    open fun getDefaultLanguageConfig(): FileConfiguration {
        val configured = resolveConfiguredDefaultLanguage()
        // Falls back from the resolved default to any loaded language, then to a fresh empty
        // config, so callers never receive null.
        return languages[configured] ?: languages.values.firstOrNull() ?: YamlConfiguration()
    }

    open fun getLanguageConfigurations(): Collection<FileConfiguration> {
        // A snapshot copy, so a later reload does not change a list already handed out.
        return Collections.unmodifiableList(ArrayList(languages.values))
    }

    open fun getLoadedLanguageCodes(): Set<String> {
        // An unmodifiable view over the live key set, so it reflects later reloads.
        return Collections.unmodifiableSet(languages.keys)
    }

    private fun reloadSettings() {
        val config = plugin.configManager.config
        // Normalized so a setting such as "es-es" matches the "es_ES" map key.
        defaultLanguage = normalizeLanguageCode(config.getString("language.default", "es_ES"))
        autoDetectClient = config.getBoolean("language.auto-detect-client", true)
        fallbackLanguage = normalizeLanguageCode(config.getString("language.fallback", "en_US"))
        fallbackLanguages = config.getStringList("language.fallbacks")
            .map(::normalizeLanguageCode)
            .filter { it.isNotBlank() }
    }

    private fun ensureLanguageFolder(): File {
        val languageFolder = File(plugin.dataFolder, LANG_FOLDER_NAME)
        // A failed mkdirs is only logged; listFiles then returns null and no languages load.
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.logger.warning("[AxoChat Lang] No se pudo crear la carpeta $LANG_FOLDER_NAME/.")
        }
        return languageFolder
    }

    private fun ensureBundledLanguageFiles(languageFolder: File) {
        val legacyMessages = File(plugin.dataFolder, "Messages.yml")
        val langSpanish = File(languageFolder, "es_ES.yml")
        // Only a warning: neither file is touched and lang/es_ES.yml stays active.
        if (legacyMessages.isFile && langSpanish.isFile) {
            plugin.logger.warning(
                "[AxoChat Lang] Existen Messages.yml y lang/es_ES.yml. Se conserva " +
                    "lang/es_ES.yml como archivo activo; Messages.yml no se modifico. " +
                    "Compara ambos manualmente si contiene traducciones recientes."
            )
        }

        for (fileName in BUNDLED_LANGUAGE_FILES) {
            val target = File(languageFolder, fileName)
            // Existing files are never overwritten, so user edits survive reloads.
            if (target.exists()) continue

            // es_ES.yml is seeded from a valid legacy Messages.yml first; the bundled copy is used
            // only when migration returns false.
            if (fileName == "es_ES.yml" && migrateLegacyMessages(target)) continue
            saveBundledLanguageFile(fileName, target)
        }
    }

    private fun saveBundledLanguageFile(fileName: String, target: File) {
        // Both resource paths are tried in order; the first that exists and copies wins.
        val resourceCandidates = listOf("defaults/lang/$fileName", "lang/$fileName")
        for (resourcePath in resourceCandidates) {
            val stream = plugin.getResource(resourcePath) ?: continue
            try {
                stream.use {
                    Files.copy(it, target.toPath())
                }
                plugin.logger.info("[AxoChat Lang] Archivo creado: $LANG_FOLDER_NAME/$fileName")
                return
            } catch (e: IOException) {
                // Removing a partial copy keeps the exists() check in the caller from skipping
                // this file on the next load.
                target.delete()
                plugin.logger.warning("[AxoChat Lang] No se pudo copiar $resourcePath: ${e.message}")
            }
        }
        plugin.logger.warning("[AxoChat Lang] No se pudo crear $fileName: no se encontro un recurso integrado.")
    }

    private fun migrateLegacyMessages(target: File): Boolean {
        val legacyMessages = File(plugin.dataFolder, "Messages.yml")
        if (!legacyMessages.exists()) return false

        return try {
            // Parse first so an invalid legacy file is never copied over.
            Files.newBufferedReader(legacyMessages.toPath(), StandardCharsets.UTF_8).use { reader ->
                YamlConfiguration().load(reader)
            }
            // Safe without REPLACE_EXISTING because the caller already checked that the target is
            // absent; Messages.yml itself is left in place.
            Files.copy(legacyMessages.toPath(), target.toPath())
            plugin.logger.info("[AxoChat Lang] Messages.yml migrado a $LANG_FOLDER_NAME/es_ES.yml.")
            true
        } catch (e: IOException) {
            plugin.logger.warning("[AxoChat Lang] No se pudo migrar Messages.yml: ${e.message}")
            false
        } catch (e: Exception) {
            plugin.logger.warning("[AxoChat Lang] Messages.yml no es YAML valido; se conserva el archivo original y se instalara el idioma predeterminado: ${e.message}")
            false
        }
    }

    private fun loadLanguageFiles(languageFolder: File) {
        // Cleared first so deleted files disappear on reload; if listing fails the map stays
        // empty.
        languages.clear()
        val files = languageFolder.listFiles { _, name ->
            name.lowercase(Locale.ROOT).endsWith(".yml")
        } ?: return

        files.sortWith(Comparator { first, second ->
            first.name.compareTo(second.name, ignoreCase = true)
        })

        for (file in files) {
            // "EN-us.YML" loses its suffix and becomes "en_US"; when two files normalize to the
            // same code, the later one in sorted order wins.
            val code = normalizeLanguageCode(YAML_SUFFIX.replaceFirst(file.name, ""))
            if (code.isNotBlank()) {
                languages[code] = loadConfigurationUtf8(file)
            }
        }
    }

    private fun loadConfigurationUtf8(file: File): YamlConfiguration {
        val config = YamlConfiguration()
        try {
            Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8).use { reader ->
                config.load(reader)
            }
            return config
        } catch (e: Exception) {
            plugin.logger.warning("[AxoChat Lang] No se pudo cargar ${file.name}: ${e.message}")
            // Retries through Bukkit's own loader so a file that fails the UTF-8 read still gets a
            // configuration object.
            return YamlConfiguration.loadConfiguration(file)
        }
    }

    private fun resolveLanguage(player: Player?): String {
        val configuredDefault = resolveConfiguredDefaultLanguage()
        if (!autoDetectClient || player == null) return configuredDefault
        // A client locale "en_us" becomes "en_US"; only an exact loaded code matches, so "en_GB"
        // does not fall back to "en_US" here.
        val clientLanguage = normalizeLanguageCode(player.locale)
        return if (languages.containsKey(clientLanguage)) clientLanguage else configuredDefault
    }

    private fun resolveConfiguredDefaultLanguage(): String {
        // Example: default es_ES not loaded but fallback en_US loaded gives en_US; if neither is
        // loaded, the first loaded key is used.
        return when {
            languages.containsKey(defaultLanguage) -> defaultLanguage
            languages.containsKey(fallbackLanguage) -> fallbackLanguage
            languages.isNotEmpty() -> languages.keys.first()
            else -> defaultLanguage
        }
    }

    private fun findString(selectedLanguage: String, path: String): String? {
        for (language in fallbackChain(selectedLanguage)) {
            val config = languages[language] ?: continue
            if (!config.contains(path, true)) continue

            val value = config.get(path)
            // Sections and lists are skipped and the search moves to the next language; numbers
            // and booleans come back through toString.
            if (value != null && value !is ConfigurationSection && value !is List<*>) {
                return value.toString()
            }
        }
        return null
    }

    private fun findStringList(selectedLanguage: String, path: String): List<String>? {
        for (language in fallbackChain(selectedLanguage)) {
            val config = languages[language] ?: continue
            if (!config.contains(path, true)) continue

            // A single string value is wrapped as a one-element list.
            if (config.isList(path)) return config.getStringList(path)
            val stringValue = config.getString(path)
            if (stringValue != null) return listOf(stringValue)
        }
        return null
    }

    // Lookup order: selected language, fallback, configured fallbacks, then default.
    private fun fallbackChain(selectedLanguage: String): List<String> {
        // LinkedHashSet keeps each code at its first position, so selected en_US, fallback en_US,
        // fallbacks [ru_RU] and default es_ES give [en_US, ru_RU, es_ES].
        val chain = LinkedHashSet<String>()
        addLanguage(chain, selectedLanguage)
        addLanguage(chain, fallbackLanguage)
        fallbackLanguages.forEach { addLanguage(chain, it) }
        addLanguage(chain, defaultLanguage)
        return ArrayList(chain)
    }

    private fun addLanguage(target: LinkedHashSet<String>, language: String?) {
        val normalized = normalizeLanguageCode(language)
        // Blank codes never enter the chain.
        if (normalized.isNotBlank()) target.add(normalized)
    }

    companion object {
        private const val LANG_FOLDER_NAME = "lang"

        private val BUNDLED_LANGUAGE_FILES = listOf("es_ES.yml", "en_US.yml", "ru_RU.yml")
        /**
         * Strips only a trailing ".yml", in any letter case.
         */
        private val YAML_SUFFIX = Regex("(?i)\\.yml$")

        @JvmStatic
        fun normalizeLanguageCode(input: String?): String {
            if (input.isNullOrBlank()) return ""
            // "pt-br" splits into ["pt", "br"] and returns "pt_BR"; parts past the second are
            // dropped, a single part such as "en" stays lowercase, and null or blank input returns
            // an empty string that callers treat as no language.
            val parts = input.trim().replace('-', '_').split("_")
            return if (parts.size >= 2) {
                "${parts[0].lowercase(Locale.ROOT)}_${parts[1].uppercase(Locale.ROOT)}"
            } else {
                parts[0].lowercase(Locale.ROOT)
            }
        }
    }
}
