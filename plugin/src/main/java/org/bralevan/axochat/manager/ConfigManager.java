/*
 * Loads a fixed set of YAML files from the plugin data folder, creating any that are absent from
 * the copies bundled in the plugin, and keeps each loaded configuration in a field exposed through
 * a getter. For a file that already exists, loadAndUpdateConfig reads it as UTF-8 and, if parsing
 * fails, retries with unquoted values that start with % wrapped in quotes. It then cleans its
 * strings with TextSanitizer and compares it with the bundled copy to find missing or mistyped
 * paths. It applies migrations that run only for config.yml and restores paths according to a
 * per-file ConfigProfile. Changes reach disk only after the old file is copied to a timestamped
 * backup. Logging verbosity is read from the main config field, which is null or holds the
 * previous instance while config.yml itself is being loaded.
 */
package org.bralevan.axochat.manager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.utils.TextSanitizer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /**
     * Profiles are keyed by exact, case-sensitive file name. getProfile gives any unlisted name
     * the optionalOnly profile.
     */
    private static final Map<String, ConfigProfile> CONFIG_PROFILES = createConfigProfiles();

    private final AxoChat plugin;
    /**
     * Each field stays null until loadConfigs runs. Every reload assigns a new object, so a caller
     * that kept an earlier reference still reads the old values.
     */
    private FileConfiguration config;
    private FileConfiguration autoBroadcast;
    private FileConfiguration bannedWords;
    private FileConfiguration chatBot;
    private FileConfiguration games;
    private FileConfiguration emojis;
    private FileConfiguration joins;
    private FileConfiguration sentinel;

    public ConfigManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * The folder is created first because saveResource and the backup copies write into it.
     * config.yml is loaded first so the later files are logged with its freshly loaded debug
     * settings; centinela.yml is held in the sentinel field.
     */
    public void loadConfigs() {
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }
        config = loadAndUpdateConfig("config.yml");
        autoBroadcast = loadAndUpdateConfig("AutoBroadcast.yml");
        bannedWords = loadAndUpdateConfig("bannedwords.yml");
        chatBot = loadAndUpdateConfig("ChatBot.yml");
        games = loadAndUpdateConfig("games.yml");
        emojis = loadAndUpdateConfig("emojis.yml");
        joins = loadAndUpdateConfig("joins.yml");
        sentinel = loadAndUpdateConfig("centinela.yml");
    }

    private FileConfiguration loadAndUpdateConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);

        // The bundled copy is cleaned the same way as the file on disk, so values restored from it
        // already carry the cleaned text.
        YamlConfiguration defaultConfig = loadBundledConfiguration(fileName);
        if (defaultConfig != null) {
            sanitizeConfiguration(defaultConfig, "");
        }

        // A newly created file is only read back. It gets no inspection, migration or repair, and
        // it gets runtime defaults only if its profile asks for them.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
            YamlConfiguration created = loadConfigurationUtf8(file);
            applyRuntimeDefaults(fileName, created, defaultConfig);
            plugin.getLogger().info("[Config] Archivo creado: " + fileName);
            return created;
        }

        YamlConfiguration currentConfig = loadConfigurationUtf8(file);
        // Cleaning changes currentConfig in place and returns the full paths it changed. A
        // non-empty result is enough on its own to force a save further down.
        List<String> sanitizedKeys = sanitizeConfiguration(currentConfig, "");

        // With no bundled copy to compare against, cleaning is the only change that can be written
        // back.
        if (defaultConfig == null) {
            saveIfSanitized(fileName, file, currentConfig, sanitizedKeys);
            return currentConfig;
        }

        // Issues are collected again after migrations because a migration may fill a path the
        // first pass reported as missing. Without the second pass, a Chat.Format carried over from
        // a legacy key would be overwritten by the bundled default during repair.
        List<ConfigPathIssue> pathIssues = inspectConfigurationIssues(currentConfig, defaultConfig, "");
        List<String> migratedPaths = applyFileMigrations(fileName, currentConfig, defaultConfig);
        if (!migratedPaths.isEmpty()) {
            pathIssues = inspectConfigurationIssues(currentConfig, defaultConfig, "");
        }
        RepairResult repairResult = repairCriticalPaths(fileName, currentConfig, defaultConfig, pathIssues);
        // This runs after repair so that setDefaults cannot hide any absent path from the
        // inspection above.
        applyRuntimeDefaults(fileName, currentConfig, defaultConfig);

        logIgnoredOptionalIssues(fileName, repairResult.ignoredOptionalIssues());
        logBlockedCriticalIssues(fileName, repairResult.blockedCriticalIssues());

        // Ignored and blocked issues are logged above but do not count as changes. A file whose
        // only problems are of those kinds is returned without a backup or a save.
        if (!repairResult.updated() && migratedPaths.isEmpty() && sanitizedKeys.isEmpty()) {
            debug("Sin cambios persistentes pendientes en " + fileName);
            return currentConfig;
        }

        // The repair logs are written only after the save succeeds. If the save fails, the
        // repaired configuration is still returned in memory and the file on disk keeps its old
        // content.
        try {
            backupAndSave(fileName, file, currentConfig);
            logConfigMigrations(fileName, migratedPaths);
            logCriticalRepairs(fileName, repairResult.restoredCriticalPaths());
            logOptionalRepairs(fileName, repairResult.restoredOptionalPaths());
            logEncodingFixes(fileName, sanitizedKeys);
        } catch (IOException e) {
            plugin.getLogger().severe("No se ha podido actualizar " + fileName + ": " + e.getMessage());
        }
        return currentConfig;
    }

    /**
     * Returns null when the plugin holds no resource with this name, or when the stream raises an
     * IOException.
     */
    private YamlConfiguration loadBundledConfiguration(String fileName) {
        try (InputStream defaultStream = plugin.getResource(fileName)) {
            if (defaultStream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo cargar la configuracion interna " + fileName + ": " + exception.getMessage());
            return null;
        }
    }

    // Bundled values serve as in-memory fallbacks only; they are never written back to disk.
    private void applyRuntimeDefaults(String fileName, YamlConfiguration currentConfig, YamlConfiguration defaultConfig) {
        if (currentConfig == null || defaultConfig == null) {
            return;
        }

        ConfigProfile profile = getProfile(fileName);
        if (!profile.attachRuntimeDefaults()) {
            return;
        }

        // Only centinela.yml is given a profile with this flag, so in every other file a path that
        // is absent reads as absent.
        currentConfig.setDefaults(defaultConfig);
        currentConfig.options().copyDefaults(false);
    }

    /**
     * Sorts each issue by its profile. An optional path is restored only when the file's own
     * auto-generate-missing flag is true and the issue is not a type mismatch; otherwise it is
     * ignored. A critical path with a type mismatch is blocked and left unchanged. A critical path
     * that is missing is always restored. For example, a config.yml without "language" gets it
     * back even when auto-generate-missing is false, while a "language" written as a section is
     * only reported.
     */
    private RepairResult repairCriticalPaths(String fileName, YamlConfiguration target, YamlConfiguration defaults, List<ConfigPathIssue> pathIssues) {
        ConfigProfile profile = getProfile(fileName);
        boolean shouldGenerateMissing = shouldGenerateMissing(target);
        List<String> restoredCriticalPaths = new ArrayList<>();
        List<String> restoredOptionalPaths = new ArrayList<>();
        List<ConfigPathIssue> ignoredOptionalIssues = new ArrayList<>();
        List<ConfigPathIssue> blockedCriticalIssues = new ArrayList<>();

        for (ConfigPathIssue issue : pathIssues) {
            if (!profile.isCritical(issue.path())) {
                if (shouldGenerateMissing && issue.type() != ConfigPathIssueType.TYPE_MISMATCH) {
                    restorePath(target, defaults, issue.path());
                    restoredOptionalPaths.add(issue.path());
                } else {
                    ignoredOptionalIssues.add(issue);
                }
                continue;
            }

            if (issue.type() == ConfigPathIssueType.TYPE_MISMATCH) {
                blockedCriticalIssues.add(issue);
                continue;
            }

            restorePath(target, defaults, issue.path());
            restoredCriticalPaths.add(issue.path());
        }

        // updated counts restored paths only, so ignored or blocked issues never cause a save.
        return new RepairResult(
                !restoredCriticalPaths.isEmpty() || !restoredOptionalPaths.isEmpty(),
                restoredCriticalPaths,
                restoredOptionalPaths,
                ignoredOptionalIssues,
                blockedCriticalIssues
        );
    }

    /**
     * Walks only the keys of the bundled copy, so extra keys in the user's file are never
     * reported. current is always the root section and every check uses the absolute fullPath. For
     * example, bundled key "format" under section "chat" is looked up as "chat.format". The true
     * argument to contains makes any attached defaults count as absent.
     */
    private List<ConfigPathIssue> inspectConfigurationIssues(ConfigurationSection current, ConfigurationSection defaults, String rootPath) {
        List<ConfigPathIssue> issues = new ArrayList<>();

        for (String key : defaults.getKeys(false)) {
            String fullPath = rootPath.isEmpty() ? key : rootPath + "." + key;
            boolean defaultIsSection = defaults.isConfigurationSection(key);
            boolean currentHasExplicitValue = current.contains(fullPath, true);

            // A missing section is reported once, and its children are not visited; restoring that
            // one path later rebuilds the whole subtree. A scalar found where a section is
            // expected is a type mismatch.
            if (defaultIsSection) {
                if (!currentHasExplicitValue) {
                    issues.add(new ConfigPathIssue(fullPath, ConfigPathIssueType.MISSING_SECTION));
                    continue;
                }
                if (!current.isConfigurationSection(fullPath)) {
                    issues.add(new ConfigPathIssue(fullPath, ConfigPathIssueType.TYPE_MISMATCH));
                    continue;
                }
                ConfigurationSection childDefaults = defaults.getConfigurationSection(key);
                if (childDefaults != null) {
                    issues.addAll(inspectConfigurationIssues(current, childDefaults, fullPath));
                }
                continue;
            }

            // Only the difference between section and non-section is checked. A string where the
            // bundled copy has a number, for example, is not reported.
            if (!currentHasExplicitValue) {
                issues.add(new ConfigPathIssue(fullPath, ConfigPathIssueType.MISSING_VALUE));
                continue;
            }

            if (current.isConfigurationSection(fullPath)) {
                issues.add(new ConfigPathIssue(fullPath, ConfigPathIssueType.TYPE_MISMATCH));
            }
        }

        return issues;
    }

    /**
     * Rebuilds a path from the bundled copy. For a section it creates the section if needed,
     * copies its comments and recurses into each child. Each leaf is written with set, which
     * replaces any value already in the target. Callers in this class use it only for paths that
     * are absent or are not a section.
     */
    private void restorePath(YamlConfiguration target, YamlConfiguration defaults, String path) {
        ConfigurationSection defaultSection = defaults.getConfigurationSection(path);
        if (defaultSection != null) {
            if (!target.isConfigurationSection(path)) {
                target.createSection(path);
            }
            copyComments(defaults, target, path);
            for (String childKey : defaultSection.getKeys(false)) {
                restorePath(target, defaults, path + "." + childKey);
            }
            return;
        }

        // A path that the bundled copy lacks is left untouched.
        if (!defaults.contains(path)) {
            return;
        }

        // copyValue gives the target its own lists and maps, so a later change to the target does
        // not alter the bundled configuration.
        target.set(path, copyValue(defaults.get(path)));
        copyComments(defaults, target, path);
    }

    /**
     * Runs only for config.yml, matched case-insensitively; any other file, or a null argument,
     * gets an empty list. The returned paths are logged and also make the file count as changed.
     */
    private List<String> applyFileMigrations(String fileName, YamlConfiguration target, YamlConfiguration defaults) {
        if (!"config.yml".equalsIgnoreCase(fileName) || target == null || defaults == null) {
            return List.of();
        }

        List<String> migratedPaths = new ArrayList<>();
        migrateChatFormatSection(target, defaults, migratedPaths);
        migrateChatInteractionSection(target, defaults, migratedPaths);
        migrateTrChatInspiredSections(target, defaults, migratedPaths);
        return migratedPaths;
    }

    /**
     * "Chat.Format" and "chat.format" are different keys because YAML keys are case-sensitive. The
     * first legacy key with a non-blank value wins, in the listed order. For example, a file with
     * both "format: A" and "chat.format: B" gets Chat.Format B. If no legacy key has a value, the
     * bundled value is used, and the literal applies only when that is missing too. Legacy keys
     * are left in place.
     */
    private void migrateChatFormatSection(YamlConfiguration target, YamlConfiguration defaults, List<String> migratedPaths) {
        if (!target.contains("Chat.Format", true)) {
            String legacyFormat = firstPresentString(target,
                    "chat.format",
                    "chat.default-format",
                    "chat.message-format",
                    "chat.chat-format",
                    "chat-format.format",
                    "format");
            String defaultFormat = defaults.getString("Chat.Format", "<gray>%player_name% » %message%</gray>");
            target.set("Chat.Format", isPresent(legacyFormat) ? legacyFormat : defaultFormat);
            copyComments(defaults, target, "Chat.Format");
            migratedPaths.add("Chat.Format");
        }

        // Copies the first legacy key that holds a section, otherwise rebuilds the section from
        // the bundled copy. The path is recorded whenever this branch runs, whichever source
        // supplied it.
        if (!target.isConfigurationSection("Chat.Groups")) {
            ConfigurationSection legacyGroups = firstSection(target,
                    "chat.Groups",
                    "chat.groups",
                    "chat.group-formats",
                    "chat.groupFormats",
                    "group-formats");
            if (legacyGroups != null) {
                copySection(legacyGroups, target, "Chat.Groups");
                copyComments(defaults, target, "Chat.Groups");
            } else if (defaults.isConfigurationSection("Chat.Groups")) {
                restorePath(target, defaults, "Chat.Groups");
            }
            migratedPaths.add("Chat.Groups");
        }
    }

    private void migrateTrChatInspiredSections(YamlConfiguration target, YamlConfiguration defaults, List<String> migratedPaths) {
        // Whole sections are added from the bundled copy only when the user's file lacks them
        // entirely. Sections already present, even if incomplete, are not touched here.
        for (String path : List.of(
                "player-data",
                "advanced-channels",
                "chat-colors",
                "chat-filter",
                "message-recall",
                "chat-functions",
                "command-controller",
                "client-guard",
                "surface-filter",
                "filters.surfaces",
                "filters.words",
                "hooks.discordsrv",
                "hooks.optional-plugins"
        )) {
            if (!target.contains(path, true) && defaults.contains(path, true)) {
                restorePath(target, defaults, path);
                migratedPaths.add(path);
            }
        }

        // Single leaves added inside sections that may already exist, so an existing section picks
        // up newer options without any of its other values being replaced.
        for (String path : List.of(
                "item-placeholder.permission",
                "item-placeholder.hover",
                "chat-interactions.player-name.insertion",
                "chat-interactions.prefix.insertion",
                "chat-interactions.message.insertion",
                "player-mutes.default-reason",
                "player-mutes.shadow",
                "player-mutes.messages.shadow-mute-success",
                "player-mutes.messages.notify-shadow-muted",
                "player-mutes.messages.shadow-notify",
                "mentions.cooldown-seconds",
                "mentions.cooldown-message",
                "ignore-list"
        )) {
            if (!target.contains(path, true) && defaults.contains(path, true)) {
                restorePath(target, defaults, path);
                migratedPaths.add(path);
            }
        }

        // Module switches are added only when the user's file already has a modules section. Each
        // missing key takes the value from the bundled modules section.
        if (target.isConfigurationSection("modules") && defaults.isConfigurationSection("modules")) {
            ConfigurationSection defaultModules = defaults.getConfigurationSection("modules");
            if (defaultModules != null) {
                for (String key : List.of("advanced-channels", "chat-functions", "chat-colors", "message-recall", "command-controller", "client-guard", "sentinel", "surface-filter")) {
                    String path = "modules." + key;
                    if (!target.contains(path, true) && defaultModules.contains(key, true)) {
                        target.set(path, defaultModules.get(key));
                        copyComments(defaults, target, path);
                        migratedPaths.add(path);
                    }
                }
            }
        }
    }

    /**
     * This runs before migrateTrChatInspiredSections, so a chat-interactions section rebuilt here
     * already holds the insertion leaves that the later step checks for.
     */
    private void migrateChatInteractionSection(YamlConfiguration target, YamlConfiguration defaults, List<String> migratedPaths) {
        if (!target.contains("chat.relational-placeholders", true) && defaults.contains("chat.relational-placeholders", true)) {
            target.set("chat.relational-placeholders", defaults.get("chat.relational-placeholders"));
            copyComments(defaults, target, "chat.relational-placeholders");
            migratedPaths.add("chat.relational-placeholders");
        }

        // Carries the legacy hover-chat.hover list over to hover-chat.lines through getStringList
        // and keeps the old key.
        if (!target.contains("hover-chat.lines", true) && target.contains("hover-chat.hover", true)) {
            target.set("hover-chat.lines", target.getStringList("hover-chat.hover"));
            copyComments(defaults, target, "hover-chat.lines");
            migratedPaths.add("hover-chat.lines");
        }

        if (!target.isConfigurationSection("chat-interactions") && defaults.isConfigurationSection("chat-interactions")) {
            restorePath(target, defaults, "chat-interactions");
            migratedPaths.add("chat-interactions");
        }
    }

    /**
     * Blank and missing values are skipped, so an empty legacy entry does not stop the search at a
     * later path.
     */
    private String firstPresentString(ConfigurationSection section, String... paths) {
        if (section == null) {
            return null;
        }
        for (String path : paths) {
            String value = section.getString(path);
            if (isPresent(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first listed path that holds a section, or null if none does.
     */
    private ConfigurationSection firstSection(YamlConfiguration config, String... paths) {
        for (String path : paths) {
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section != null) {
                return section;
            }
        }
        return null;
    }

    /**
     * Merges source into targetPath. Nested sections become real sections in the target, leaves
     * are deep-copied, and any target keys that source lacks are kept.
     */
    private void copySection(ConfigurationSection source, YamlConfiguration target, String targetPath) {
        if (!target.isConfigurationSection(targetPath)) {
            target.createSection(targetPath);
        }
        for (String key : source.getKeys(false)) {
            String childPath = targetPath + "." + key;
            Object value = source.get(key);
            if (value instanceof ConfigurationSection nestedSection) {
                copySection(nestedSection, target, childPath);
            } else {
                target.set(childPath, copyValue(value));
            }
        }
    }

    /**
     * Lists become ArrayLists and maps become LinkedHashMaps, copied recursively in their original
     * order. Any other value is returned as the same reference.
     */
    private Object copyValue(Object value) {
        if (value instanceof List<?> listValue) {
            return copyList(listValue);
        }
        if (value instanceof Map<?, ?> mapValue) {
            return copyMap(mapValue);
        }
        return value;
    }

    private List<Object> copyList(List<?> input) {
        List<Object> copy = new ArrayList<>(input.size());
        for (Object element : input) {
            copy.add(copyValue(element));
        }
        return copy;
    }

    private Map<Object, Object> copyMap(Map<?, ?> input) {
        Map<Object, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            copy.put(copyValue(entry.getKey()), copyValue(entry.getValue()));
        }
        return copy;
    }

    /**
     * Used only when no bundled copy exists, so sanitization is the only reason to save.
     */
    private void saveIfSanitized(String fileName, File file, YamlConfiguration currentConfig, List<String> sanitizedKeys) {
        if (sanitizedKeys.isEmpty()) {
            return;
        }

        try {
            backupAndSave(fileName, file, currentConfig);
            logEncodingFixes(fileName, sanitizedKeys);
        } catch (IOException e) {
            plugin.getLogger().severe("No se ha podido guardar " + fileName + " tras corregir caracteres: " + e.getMessage());
        }
    }

    /**
     * The backup name drops every ".yml" from the file name and adds a timestamp to the second.
     * For example, config.yml becomes config_backup_<yyyy-MM-dd_HH-mm-ss>.yml. Two saves of the
     * same file within one second replace the same backup. The copy runs before the write, so if
     * the copy throws, the file is not overwritten.
     */
    private void backupAndSave(String fileName, File file, YamlConfiguration configToSave) throws IOException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
        String timestamp = LocalDateTime.now().format(formatter);
        File backupFile = new File(plugin.getDataFolder(), fileName.replace(".yml", "") + "_backup_" + timestamp + ".yml");
        Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        saveConfigurationUtf8(file, configToSave);
        debug("Backup creado para " + fileName + ": " + backupFile.getName());
    }

    /**
     * Any exception from the strict UTF-8 load, not only a YAML error, first tries the % quoting
     * repair. Bukkit's default loader is used only when that repair returns null.
     */
    private YamlConfiguration loadConfigurationUtf8(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            configuration.load(reader);
        } catch (Exception exception) {
            YamlConfiguration repairedConfiguration = loadWithQuotedPercentScalars(file, exception);
            if (repairedConfiguration != null) {
                return repairedConfiguration;
            }

            plugin.getLogger().warning("No se pudo leer " + file.getName()
                    + " como UTF-8 limpio. Se intentara con el cargador por defecto: " + exception.getMessage());
            configuration = YamlConfiguration.loadConfiguration(file);
        }
        return configuration;
    }

    /**
     * Returns null unless at least one line was quoted and the quoted text parses. The file on
     * disk is changed only after the parse succeeds, and only after the original is copied to an
     * _invalid_backup_ file. If the quoted text still fails to parse, the exception leaves the
     * file untouched.
     */
    private YamlConfiguration loadWithQuotedPercentScalars(File file, Exception originalException) {
        try {
            String originalContent = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            ScalarRepairResult repairResult = quotePercentScalars(originalContent);
            if (!repairResult.updated()) {
                return null;
            }

            YamlConfiguration repairedConfiguration = new YamlConfiguration();
            repairedConfiguration.loadFromString(repairResult.content());

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
            String timestamp = LocalDateTime.now().format(formatter);
            File backupFile = new File(plugin.getDataFolder(), file.getName().replace(".yml", "") + "_invalid_backup_" + timestamp + ".yml");
            Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(file.toPath(), repairResult.content(), StandardCharsets.UTF_8);

            plugin.getLogger().warning("[AxoChat Config] " + file.getName()
                    + " tenia " + repairResult.repairedLines() + " valor(es) sin comillas que empezaban con %. "
                    + "Se citaron automaticamente y se creo respaldo: " + backupFile.getName());
            return repairedConfiguration;
        } catch (Exception repairException) {
            plugin.getLogger().warning("No se pudo reparar automaticamente " + file.getName()
                    + " tras un error YAML (" + originalException.getMessage() + "): " + repairException.getMessage());
            return null;
        }
    }

    private ScalarRepairResult quotePercentScalars(String content) {
        // The -1 limit keeps trailing empty strings, so a final newline survives the rebuild.
        // Lines are rejoined with System.lineSeparator, so the file's line endings can change to
        // the platform's. For example, "a: %x\n" splits into "a: %x" and "", and is rebuilt as a:
        // "%x" followed by one separator.
        String[] lines = content.split("\\R", -1);
        StringBuilder repaired = new StringBuilder(content.length() + 16);
        int repairedLines = 0;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            String repairedLine = quotePercentScalarLine(line);
            if (!repairedLine.equals(line)) {
                repairedLines++;
            }
            if (index > 0) {
                repaired.append(System.lineSeparator());
            }
            repaired.append(repairedLine);
        }
        return new ScalarRepairResult(repairedLines > 0, repaired.toString(), repairedLines);
    }

    // Wraps a "key: %value" scalar in double quotes, since an unquoted leading % is invalid YAML.
    private String quotePercentScalarLine(String line) {
        // Only the first colon separates key from value. For example, "  format: %p% says" gives
        // keyPrefix "  format:", valuePrefix " " and value "%p% says". It becomes   format: "%p%
        // says". List items such as "- %x", which have no colon, are left unchanged.
        int colonIndex = line.indexOf(':');
        if (colonIndex < 0 || colonIndex == line.length() - 1) {
            return line;
        }

        String keyPrefix = line.substring(0, colonIndex + 1);
        // A line counts as a comment only if # starts the text before the first colon.
        if (keyPrefix.trim().startsWith("#")) {
            return line;
        }

        int valueStart = colonIndex + 1;
        while (valueStart < line.length() && Character.isWhitespace(line.charAt(valueStart))) {
            valueStart++;
        }
        // The line changes only when the first non-space character after the colon is %. A value
        // that already starts with a quote is left alone.
        if (valueStart >= line.length() || line.charAt(valueStart) != '%') {
            return line;
        }

        String valuePrefix = line.substring(colonIndex + 1, valueStart);
        String value = line.substring(valueStart);
        return keyPrefix + valuePrefix + quoteYamlScalar(value);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. For example, a"b\c becomes "a\"b\\c".
     */
    private String quoteYamlScalar(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void saveConfigurationUtf8(File file, YamlConfiguration configuration) throws IOException {
        // The whole file is replaced with the serialized configuration, and no backup is made
        // here.
        Files.writeString(file.toPath(), configuration.saveToString(), StandardCharsets.UTF_8);
    }

    private record ScalarRepairResult(boolean updated, String content, int repairedLines) {
    }

    /**
     * Recurses through nested sections and replaces a string or list only when TextSanitizer
     * changes it, so the returned full paths list real changes. For example, a cleaned value under
     * section "chat" key "format" is recorded as "chat.format". Other values, such as numbers and
     * booleans, are left as they are.
     */
    private List<String> sanitizeConfiguration(ConfigurationSection section, String rootPath) {
        List<String> sanitizedKeys = new ArrayList<>();

        for (String key : section.getKeys(false)) {
            String fullPath = rootPath.isEmpty() ? key : rootPath + "." + key;
            Object value = section.get(key);

            if (value instanceof ConfigurationSection nestedSection) {
                sanitizedKeys.addAll(sanitizeConfiguration(nestedSection, fullPath));
                continue;
            }

            if (value instanceof String textValue) {
                String sanitized = TextSanitizer.sanitize(textValue);
                if (!sanitized.equals(textValue)) {
                    section.set(key, sanitized);
                    sanitizedKeys.add(fullPath);
                }
                continue;
            }

            if (value instanceof List<?> listValue) {
                List<Object> sanitizedList = sanitizeList(listValue);
                if (!sanitizedList.equals(listValue)) {
                    section.set(key, sanitizedList);
                    sanitizedKeys.add(fullPath);
                }
            }
        }

        return sanitizedKeys;
    }

    /**
     * Strings and maps inside a list are cleaned. A list nested directly inside another list is
     * added back unchanged.
     */
    private List<Object> sanitizeList(List<?> input) {
        List<Object> sanitized = new ArrayList<>(input.size());
        for (Object element : input) {
            if (element instanceof String text) {
                sanitized.add(TextSanitizer.sanitize(text));
            } else if (element instanceof Map<?, ?> mapElement) {
                sanitized.add(sanitizeMap(mapElement));
            } else {
                sanitized.add(element);
            }
        }
        return sanitized;
    }

    private Map<Object, Object> sanitizeMap(Map<?, ?> input) {
        Map<Object, Object> sanitized = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : input.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();

            Object sanitizedKey = key instanceof String textKey ? TextSanitizer.sanitize(textKey) : key;
            // Map keys are cleaned as well as values. A list or map value replaces the string-only
            // result with a recursive cleaning.
            Object sanitizedValue = value instanceof String textValue ? TextSanitizer.sanitize(textValue) : value;

            if (value instanceof List<?> listValue) {
                sanitizedValue = sanitizeList(listValue);
            } else if (value instanceof Map<?, ?> nestedMap) {
                sanitizedValue = sanitizeMap(nestedMap);
            }

            sanitized.put(sanitizedKey, sanitizedValue);
        }
        return sanitized;
    }

    private void logCriticalRepairs(String fileName, List<String> restoredCriticalPaths) {
        if (restoredCriticalPaths.isEmpty()) {
            return;
        }

        plugin.getLogger().warning("[AxoChat Config] Se restauraron " + restoredCriticalPaths.size() + " rutas criticas en " + fileName + ".");
        // The summary line is always logged; the list of paths appears only when
        // debug.config-added-keys allows it.
        if (shouldLogAddedKeys()) {
            for (String path : restoredCriticalPaths) {
                plugin.getLogger().warning("  [CRITICAL] " + path);
            }
        }
    }

    private void logOptionalRepairs(String fileName, List<String> restoredOptionalPaths) {
        if (restoredOptionalPaths.isEmpty()) {
            return;
        }

        plugin.getLogger().info("[AxoChat Config] Se agregaron " + restoredOptionalPaths.size() + " rutas nuevas en " + fileName + " por auto-generate-missing.");
        if (shouldLogAddedKeys()) {
            for (String path : restoredOptionalPaths) {
                plugin.getLogger().info("  [ADDED] " + path);
            }
        }
    }

    private void logConfigMigrations(String fileName, List<String> migratedPaths) {
        if (migratedPaths.isEmpty()) {
            return;
        }

        plugin.getLogger().info("[AxoChat Config] Se aplicaron " + migratedPaths.size() + " migraciones en " + fileName + ".");
        if (shouldLogAddedKeys()) {
            for (String path : migratedPaths) {
                plugin.getLogger().info("  [MIGRATION] " + path);
            }
        }
    }

    /**
     * Ignored issues are logged at info level with the enum label, such as OPTIONAL-SECTION, so a
     * user can see which paths need auto-generate-missing or a manual edit.
     */
    private void logIgnoredOptionalIssues(String fileName, List<ConfigPathIssue> ignoredOptionalIssues) {
        if (ignoredOptionalIssues.isEmpty()) {
            return;
        }

        plugin.getLogger().info("[AxoChat Config] " + fileName + ": se ignoraron "
                + ignoredOptionalIssues.size() + " rutas opcionales ausentes o incompatibles. No se regeneraran automaticamente.");
        if (shouldLogAddedKeys()) {
            for (ConfigPathIssue issue : ignoredOptionalIssues) {
                plugin.getLogger().info("  [" + issue.type().label() + "] " + issue.path());
            }
        }
    }

    private void logBlockedCriticalIssues(String fileName, List<ConfigPathIssue> blockedCriticalIssues) {
        if (blockedCriticalIssues.isEmpty()) {
            return;
        }

        plugin.getLogger().warning("[AxoChat Config] " + fileName + ": "
                + blockedCriticalIssues.size() + " rutas criticas tienen tipos incompatibles y no se sobrescribiran automaticamente.");
        // Every blocked critical path is listed, whatever the debug settings, because these paths
        // are never changed automatically.
        for (ConfigPathIssue issue : blockedCriticalIssues) {
            plugin.getLogger().warning("  [CRITICAL-TYPE] " + issue.path());
        }
    }

    private void logEncodingFixes(String fileName, List<String> sanitizedKeys) {
        if (sanitizedKeys.isEmpty()) {
            return;
        }

        plugin.getLogger().warning("[AxoChat Config] Se corrigieron automaticamente " + sanitizedKeys.size()
                + " valores con posible texto mal codificado en " + fileName + ".");
        if (shouldLogAddedKeys()) {
            for (String key : sanitizedKeys) {
                plugin.getLogger().warning("  [UTF-8] " + key);
            }
        }
    }

    /**
     * Comments are copied only where the target has none, so a user's own comments are kept. If
     * the running API lacks the comment methods, the NoSuchMethodError is caught and the copy is
     * skipped.
     */
    private void copyComments(ConfigurationSection source, YamlConfiguration target, String path) {
        try {
            if (target.getComments(path).isEmpty()) {
                target.setComments(path, source.getComments(path));
            }
            if (target.getInlineComments(path).isEmpty()) {
                target.setInlineComments(path, source.getInlineComments(path));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    private ConfigProfile getProfile(String fileName) {
        return CONFIG_PROFILES.getOrDefault(fileName, ConfigProfile.optionalOnly());
    }

    private boolean shouldGenerateMissing(YamlConfiguration config) {
        // The flag is read from the file being repaired, not from config.yml, and defaults to
        // false. Without it, optional gaps are only reported.
        return config != null && config.getBoolean("auto-generate-missing", false);
    }

    private boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    private boolean shouldLogAddedKeys() {
        // Defaults to true and is also true while config is null, so the first load of config.yml
        // lists every path.
        return config == null || config.getBoolean("debug.config-added-keys", true);
    }

    private void debug(String message) {
        // Silent while config is null and whenever debug.config is absent or false.
        if (config != null && config.getBoolean("debug.config", false)) {
            plugin.getLogger().info("[AxoChat Config Debug] " + message);
        }
    }

    public void reloadConfigs() {
        // Rebuilds every file, including the migrations, backups and repairs described in
        // loadAndUpdateConfig.
        loadConfigs();
    }

    public void reloadGamesConfig() {
        // Reloads games.yml alone; the other fields keep their current objects.
        games = loadAndUpdateConfig("games.yml");
    }

    public void reloadEmojisConfig() {
        emojis = loadAndUpdateConfig("emojis.yml");
    }

    /**
     * Writes config.yml directly, with no backup, and discards any formatting the in-memory object
     * does not keep. Before loadConfigs has run the field is null, the instanceof check fails and
     * nothing is written.
     */
    public void saveMainConfig() throws IOException {
        if (config instanceof YamlConfiguration yamlConfiguration) {
            saveConfigurationUtf8(new File(plugin.getDataFolder(), "config.yml"), yamlConfiguration);
        }
    }

    public void saveSentinelConfig() throws IOException {
        if (sentinel instanceof YamlConfiguration yamlConfiguration) {
            saveConfigurationUtf8(new File(plugin.getDataFolder(), "centinela.yml"), yamlConfiguration);
        }
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public FileConfiguration getMessages() {
        // Without a language manager a new empty configuration is returned on each call, so
        // anything set on it is not kept.
        if (plugin.getLanguageManager() != null) {
            return plugin.getLanguageManager().getDefaultLanguageConfig();
        }

        return new YamlConfiguration();
    }

    public FileConfiguration getAutoBroadcast() {
        return autoBroadcast;
    }

    public FileConfiguration getBannedWords() {
        return bannedWords;
    }

    public FileConfiguration getChatBot() {
        return chatBot;
    }

    public FileConfiguration getGames() {
        return games;
    }

    public FileConfiguration getEmojis() {
        return emojis;
    }

    public FileConfiguration getJoins() {
        return joins;
    }

    public FileConfiguration getSentinel() {
        return sentinel;
    }

    /**
     * config.yml marks "language" and everything under it as critical. centinela.yml is the only
     * file given runtime defaults, and every other listed file is optional only. The map cannot be
     * modified after creation.
     */
    private static Map<String, ConfigProfile> createConfigProfiles() {
        Map<String, ConfigProfile> profiles = new LinkedHashMap<>();
        profiles.put("config.yml", ConfigProfile.withCriticalPaths(Set.of(
                "language"
        )));
        profiles.put("AutoBroadcast.yml", ConfigProfile.optionalOnly());
        profiles.put("bannedwords.yml", ConfigProfile.optionalOnly());
        profiles.put("ChatBot.yml", ConfigProfile.optionalOnly());
        profiles.put("games.yml", ConfigProfile.optionalOnly());
        profiles.put("emojis.yml", ConfigProfile.optionalOnly());
        profiles.put("joins.yml", ConfigProfile.optionalOnly());
        profiles.put("centinela.yml", ConfigProfile.withRuntimeDefaults());
        return Collections.unmodifiableMap(profiles);
    }

    /**
     * Each constant's label is the tag printed before ignored paths in the log.
     */
    private enum ConfigPathIssueType {
        MISSING_VALUE("OPTIONAL"),
        MISSING_SECTION("OPTIONAL-SECTION"),
        TYPE_MISMATCH("TYPE-MISMATCH");

        private final String label;

        ConfigPathIssueType(String label) {
            this.label = label;
        }

        public String label() {
            return this.label;
        }
    }

    private record ConfigPathIssue(String path, ConfigPathIssueType type) {
    }

    /**
     * Lists of restored, ignored and blocked paths collected by repairCriticalPaths, together with
     * the updated flag.
     */
    private record RepairResult(
            boolean updated,
            List<String> restoredCriticalPaths,
            List<String> restoredOptionalPaths,
            List<ConfigPathIssue> ignoredOptionalIssues,
            List<ConfigPathIssue> blockedCriticalIssues
    ) {
    }

    /**
     * criticalPaths selects paths that are restored even when auto-generate-missing is off.
     * attachRuntimeDefaults selects whether the bundled copy is attached as in-memory defaults.
     */
    private record ConfigProfile(Set<String> criticalPaths, boolean attachRuntimeDefaults) {
        private static ConfigProfile optionalOnly() {
            return new ConfigProfile(Set.of(), false);
        }

        private static ConfigProfile withRuntimeDefaults() {
            return new ConfigProfile(Set.of(), true);
        }

        private static ConfigProfile withCriticalPaths(Set<String> criticalPaths) {
            return new ConfigProfile(criticalPaths, false);
        }

        /**
         * Matches a whole path segment: critical path "language" matches "language" and
         * "language.code" but not "languages".
         */
        private boolean isCritical(String path) {
            for (String criticalPath : criticalPaths) {
                if (path.equals(criticalPath) || path.startsWith(criticalPath + ".")) {
                    return true;
                }
            }
            return false;
        }
    }
}
