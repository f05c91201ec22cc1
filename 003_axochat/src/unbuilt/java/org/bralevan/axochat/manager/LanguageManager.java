/*
 * Loads per-language YAML message files from the plugin's lang folder and answers message lookups
 * for players and other command senders. load first reads the language settings from the plugin
 * config. It then makes sure the folder and the bundled files exist, seeding the Spanish file from
 * a legacy Messages.yml when one is present, and parses every .yml file into the languages map
 * keyed by normalized code. Each lookup picks a starting language from the player's client locale
 * or the configured default, then walks a fallback chain of loaded files until it finds a usable
 * value. Lookups made before the first load see an empty map and return their defaults.
 */
package org.bralevan.axochat.manager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LanguageManager {

    private static final String LANG_FOLDER_NAME = "lang";
    /**
     * Each of these that is missing is written out from the plugin's resources under lang/ on
     * every load; existing copies are left as they are.
     */
    private static final List<String> BUNDLED_LANGUAGE_FILES = List.of("es_ES.yml", "en_US.yml", "ru_RU.yml");

    private final AxoChat plugin;
    /**
     * Keyed by normalized code; the LinkedHashMap keeps the case-insensitive file-name order set
     * by loadLanguageFiles, so its first entry is what the default lookups fall back to when
     * neither configured code is loaded.
     */
    private final Map<String, YamlConfiguration> languages = new LinkedHashMap<>();

    /**
     * These initial values hold only until reloadSettings overwrites them from the config.
     */
    private String defaultLanguage = "es_ES";
    private boolean autoDetectClient = true;
    private String fallbackLanguage = "en_US";
    private List<String> fallbackLanguages = List.of("en_US");

    public LanguageManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Order matters: settings are read before anything else, and the bundled files are written
     * before the folder is listed, so a fresh install loads them in the same pass.
     */
    public void load() {
        reloadSettings();
        File languageFolder = ensureLanguageFolder();
        ensureBundledLanguageFiles(languageFolder);
        loadLanguageFiles(languageFolder);
        plugin.getLogger().info("[AxoChat Lang] Idiomas cargados: " + String.join(", ", languages.keySet()));
    }

    /**
     * No separate teardown is needed because loadLanguageFiles clears the map before refilling it.
     */
    public void reload() {
        load();
    }

    /**
     * The path doubles as the default, so a missing key shows up as its raw path text rather than
     * null.
     */
    public String getMessage(String path) {
        return getMessage((Player) null, path, path);
    }

    public String getMessage(String path, String defaultValue) {
        return getMessage((Player) null, path, defaultValue);
    }

    public String getMessage(CommandSender sender, String path) {
        return getMessage(sender, path, path);
    }

    /**
     * Senders that are not players, such as the console, have no client locale and get the
     * configured default language.
     */
    public String getMessage(CommandSender sender, String path, String defaultValue) {
        if (sender instanceof Player player) {
            return getMessage(player, path, defaultValue);
        }
        return getMessage((Player) null, path, defaultValue);
    }

    public String getMessage(Player player, String path) {
        return getMessage(player, path, path);
    }

    /**
     * Returns the first scalar value found along the fallback chain; sections and lists are
     * skipped, so a path that holds a list in every file yields defaultValue.
     */
    public String getMessage(Player player, String path, String defaultValue) {
        String value = findString(resolveLanguage(player), path);
        return value != null ? value : defaultValue;
    }

    /**
     * Never returns null: when no file has the path, an empty immutable list comes back, and a
     * plain string value is wrapped as a one-element list.
     */
    public List<String> getMessageList(Player player, String path) {
        List<String> value = findStringList(resolveLanguage(player), path);
        return value != null ? value : List.of();
    }

    public boolean contains(String path) {
        return contains((Player) null, path);
    }

    /**
     * Walks the same chain as getMessage but accepts any stored value, including sections and
     * lists, while ignoring defaults, so this can be true while getMessage still returns its
     * default.
     */
    public boolean contains(Player player, String path) {
        for (String language : fallbackChain(resolveLanguage(player))) {
            YamlConfiguration configuration = languages.get(language);
            if (configuration != null && configuration.contains(path, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the first loaded file and then to a new empty configuration, so callers never
     * get null.
     */
    public FileConfiguration getDefaultLanguageConfig() {
        YamlConfiguration configuration = languages.get(resolveConfiguredDefaultLanguage());
        if (configuration != null) {
            return configuration;
        }
        if (!languages.isEmpty()) {
            return languages.values().iterator().next();
        }
        return new YamlConfiguration();
    }

    public Collection<FileConfiguration> getLanguageConfigurations() {
        // A copy is taken here, so a later reload does not change a list already handed out.
        List<FileConfiguration> configurations = new ArrayList<>(languages.values());
        return Collections.unmodifiableList(configurations);
    }

    public Set<String> getLoadedLanguageCodes() {
        // This is an unmodifiable view of the live key set, so it reflects later reloads.
        return Collections.unmodifiableSet(languages.keySet());
    }

    /**
     * Codes are normalized so they match the map keys built from file names; blank entries in
     * language.fallbacks are dropped, and a blank default or fallback becomes "", which
     * addLanguage later skips.
     */
    private void reloadSettings() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        defaultLanguage = normalizeLanguageCode(config.getString("language.default", "es_ES"));
        autoDetectClient = config.getBoolean("language.auto-detect-client", true);
        fallbackLanguage = normalizeLanguageCode(config.getString("language.fallback", "en_US"));
        fallbackLanguages = config.getStringList("language.fallbacks").stream()
                .map(LanguageManager::normalizeLanguageCode)
                .filter(language -> !language.isBlank())
                .toList();
    }

    private File ensureLanguageFolder() {
        File languageFolder = new File(plugin.getDataFolder(), LANG_FOLDER_NAME);
        // A failed mkdirs is only logged and the folder is still returned; listing a folder that
        // does not exist gives null, which loadLanguageFiles treats as no languages.
        if (!languageFolder.exists() && !languageFolder.mkdirs()) {
            plugin.getLogger().warning("[AxoChat Lang] No se pudo crear la carpeta lang/.");
        }
        return languageFolder;
    }

    /**
     * Only missing files are created. For es_ES.yml, a legacy Messages.yml in the data folder
     * takes precedence over the bundled resource. saveResource throws IllegalArgumentException
     * when the resource is absent from the jar; that exception is caught and logged so the
     * remaining files are still handled.
     */
    private void ensureBundledLanguageFiles(File languageFolder) {
        for (String fileName : BUNDLED_LANGUAGE_FILES) {
            File target = new File(languageFolder, fileName);
            if (target.exists()) {
                continue;
            }
            // The Spanish file may come from a legacy Messages.yml instead of the bundled resource
            if ("es_ES.yml".equals(fileName) && migrateLegacyMessages(target)) {
                continue;
            }
            try {
                plugin.saveResource(LANG_FOLDER_NAME + "/" + fileName, false);
                plugin.getLogger().info("[AxoChat Lang] Archivo creado: lang/" + fileName);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("[AxoChat Lang] No se pudo crear " + fileName + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Copies rather than moves, so Messages.yml stays in place; returning false on any failure
     * lets the caller fall back to the bundled resource.
     */
    private boolean migrateLegacyMessages(File target) {
        File legacyMessages = new File(plugin.getDataFolder(), "Messages.yml");
        if (!legacyMessages.exists()) {
            return false;
        }
        try {
            Files.copy(legacyMessages.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("[AxoChat Lang] Messages.yml migrado a lang/es_ES.yml.");
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("[AxoChat Lang] No se pudo migrar Messages.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * The filter matches the extension case-insensitively, so "EN_us.YML" becomes the key "en_US".
     * Files whose names normalize to the same code overwrite each other, and the one later in the
     * sorted order wins.
     */
    private void loadLanguageFiles(File languageFolder) {
        languages.clear();
        File[] files = languageFolder.listFiles((ignored, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }

        Arrays.sort(files, (left, right) -> left.getName().compareToIgnoreCase(right.getName()));
        for (File file : files) {
            String languageCode = normalizeLanguageCode(file.getName().replaceFirst("(?i)\\.yml$", ""));
            // A file named only ".yml" normalizes to a blank code and is skipped.
            if (languageCode.isBlank()) {
                continue;
            }
            YamlConfiguration configuration = loadConfigurationUtf8(file);
            languages.put(languageCode, configuration);
        }
    }

    /**
     * Reading explicitly as UTF-8 keeps non-ASCII text such as Cyrillic intact. If the read or the
     * parse fails, the warning is logged and Bukkit's loadConfiguration is tried on the same file;
     * its result is stored, so a broken file still gets a map entry.
     */
    private YamlConfiguration loadConfigurationUtf8(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            configuration.load(reader);
        } catch (Exception exception) {
            plugin.getLogger().warning("[AxoChat Lang] No se pudo cargar " + file.getName() + ": " + exception.getMessage());
            configuration = YamlConfiguration.loadConfiguration(file);
        }
        return configuration;
    }

    /**
     * The client locale is used only when auto-detection is on and a file with exactly that
     * normalized code is loaded. For example, "ru_ru" picks ru_RU when that file is loaded, while
     * "pt_br" with no pt_BR file drops to the configured default. No language-only match such as
     * "ru" is tried.
     */
    private String resolveLanguage(Player player) {
        String configuredDefault = resolveConfiguredDefaultLanguage();
        if (autoDetectClient && player != null) {
            String clientLanguage = normalizeLanguageCode(player.getLocale());
            if (languages.containsKey(clientLanguage)) {
                return clientLanguage;
            }
            return configuredDefault;
        }
        return configuredDefault;
    }

    /**
     * Tries default, then fallback, then the first loaded file; with nothing loaded it returns
     * defaultLanguage even though no file backs it, and lookups then find nothing.
     */
    private String resolveConfiguredDefaultLanguage() {
        if (languages.containsKey(defaultLanguage)) {
            return defaultLanguage;
        }
        if (languages.containsKey(fallbackLanguage)) {
            return fallbackLanguage;
        }
        if (!languages.isEmpty()) {
            return languages.keySet().iterator().next();
        }
        return defaultLanguage;
    }

    /**
     * A key holding a section or list in one language does not end the search; later languages in
     * the chain are still checked for a scalar, and numbers or booleans come back through
     * String.valueOf.
     */
    private String findString(String selectedLanguage, String path) {
        for (String language : fallbackChain(selectedLanguage)) {
            YamlConfiguration configuration = languages.get(language);
            if (configuration == null || !configuration.contains(path, true)) {
                continue;
            }
            Object value = configuration.get(path);
            if (value != null && !(value instanceof ConfigurationSection) && !(value instanceof List<?>)) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    /**
     * A list value takes priority; otherwise getString's result is wrapped as a single line, and
     * the search moves to the next language only if that result is null.
     */
    private List<String> findStringList(String selectedLanguage, String path) {
        for (String language : fallbackChain(selectedLanguage)) {
            YamlConfiguration configuration = languages.get(language);
            if (configuration == null || !configuration.contains(path, true)) {
                continue;
            }
            if (configuration.isList(path)) {
                return configuration.getStringList(path);
            }
            String stringValue = configuration.getString(path);
            if (stringValue != null) {
                return List.of(stringValue);
            }
        }
        return null;
    }

    /**
     * The order is selected, fallback, each configured fallback, then default, with blanks and
     * duplicates removed. For example, selected ru_RU, fallback en_US, fallbacks [en_US, es_ES]
     * and default es_ES give [ru_RU, en_US, es_ES]. Codes with no loaded file stay in the chain
     * and are skipped by the lookups.
     */
    private List<String> fallbackChain(String selectedLanguage) {
        LinkedHashSet<String> chain = new LinkedHashSet<>();
        addLanguage(chain, selectedLanguage);
        addLanguage(chain, fallbackLanguage);
        for (String fallback : fallbackLanguages) {
            addLanguage(chain, fallback);
        }
        addLanguage(chain, defaultLanguage);
        return new ArrayList<>(chain);
    }

    /**
     * Re-normalizing leaves already-normalized codes unchanged, and the LinkedHashSet keeps each
     * code at its first position when it repeats.
     */
    private void addLanguage(LinkedHashSet<String> target, String language) {
        String normalized = normalizeLanguageCode(language);
        if (!normalized.isBlank()) {
            target.add(normalized);
        }
    }

    // Turns codes such as "en-us" into "en_US"; blank or null input yields ""
    public static String normalizeLanguageCode(String input) {
        // Only the first two parts are kept: "zh-hant-tw" becomes "zh_HANT", and "EN" becomes
        // "en".
        if (input == null || input.isBlank()) {
            return "";
        }
        String[] parts = input.trim().replace('-', '_').split("_");
        if (parts.length >= 2) {
            return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
        }
        return parts[0].toLowerCase(Locale.ROOT);
    }
}
