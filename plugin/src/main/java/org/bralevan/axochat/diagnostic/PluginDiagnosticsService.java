/*
 * Runs a three-phase health audit of the plugin and keeps the result as a report. The module list
 * is reloaded, then an initial verification checks that the YAML files parse, which dependencies
 * and placeholders are present, each module's configuration values and the security settings. An
 * optimization pass then cleans the chat message registry and records cache sizes, and a final
 * verification summarises what is left. Each phase fills its own list of DiagnosticEntry items,
 * while many checks also attach warnings to the ModuleStatus objects that all phases share through
 * a key-indexed map. The finished report is cached, optionally printed, and appended to a log file
 * when export is enabled.
 */
package org.bralevan.axochat.diagnostic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.games.GamesModule;
import org.bralevan.axochat.hook.DependencyManager;
import org.bralevan.axochat.hook.EssentialsDiscordBridge;
import org.bralevan.axochat.manager.ChatFormatManager;
import org.bralevan.axochat.manager.ConfigManager;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The only mutable state is lastReport, which each audit replaces; module snapshots sent to
 * command senders read that cached report instead of running a new audit.
 */
public final class PluginDiagnosticsService {

    /**
     * Group 1 captures the token between two percent signs without the signs, so "Hola
     * %player_name%!" yields player_name; a token with a space or hyphen, such as "%player name%",
     * does not match at all.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([a-zA-Z0-9_]+)%");
    /**
     * Compared in verifySecurity against the blocked list after that list is normalised to lower
     * case with exactly one leading slash, so entries must be written in that same form here.
     */
    private static final Set<String> SENSITIVE_COMMANDS = Set.of("/pl", "/plugins", "/version", "/ver");
    private static final DateTimeFormatter EXPORT_HEADER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AxoChat plugin;
    private final DiagnosticsConsolePrinter printer;
    /**
     * Stays null until the first runLifecycleAudit finishes; sendModuleSnapshot checks for null
     * before using it.
     */
    private PluginDiagnosticsReport lastReport;

    public PluginDiagnosticsService(AxoChat plugin) {
        this.plugin = plugin;
        this.printer = new DiagnosticsConsolePrinter(plugin);
    }

    /**
     * The phase order matters: runFinalVerification counts the ERROR entries produced by the
     * initial phase, and it reads the message cache after runOptimizations may have cleared it.
     * triggerLabel is only stored in the report.
     */
    public PluginDiagnosticsReport runLifecycleAudit(String triggerLabel, boolean printToConsole) {
        List<ModuleStatus> modules = plugin.getModuleManager().loadModules();
        // The map holds the same ModuleStatus references as the list, so warnings added through
        // the map also appear on the modules stored in the report.
        Map<String, ModuleStatus> modulesByKey = indexByKey(modules);

        List<DiagnosticEntry> initialVerification = new ArrayList<>();
        runInitialVerification(modulesByKey, initialVerification);

        List<DiagnosticEntry> optimizations = new ArrayList<>();
        runOptimizations(modulesByKey, optimizations);

        List<DiagnosticEntry> finalVerification = new ArrayList<>();
        runFinalVerification(modulesByKey, initialVerification, finalVerification);

        PluginDiagnosticsReport report = new PluginDiagnosticsReport(
                triggerLabel,
                LocalDateTime.now(),
                modules,
                initialVerification,
                optimizations,
                finalVerification
        );
        // Cached before printing and export, so sendModuleSnapshot sees this report even if one of
        // those later steps throws.
        lastReport = report;

        if (printToConsole) {
            printer.printFullReport(report);
        }
        // Runs whether or not console output was requested; exportIfEnabled decides on its own
        // from the configuration.
        exportIfEnabled(report);
        return report;
    }

    public PluginDiagnosticsReport getLastReport() {
        return lastReport;
    }

    /**
     * Only reads the cached report; if no audit has run yet, the sender gets a red message and
     * nothing else is sent.
     */
    public void sendModuleSnapshot(CommandSender sender) {
        if (lastReport == null) {
            sender.sendMessage(ChatColor.RED + "[AxoChat] Aun no existe un reporte de diagnostico cargado.");
            return;
        }
        printer.sendModuleSnapshot(sender, lastReport);
    }

    /**
     * All four checks append to the same list; the dependency, module and security checks can also
     * add warnings to operational modules through warn.
     */
    private void runInitialVerification(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        verifyYamlFiles(entries);
        verifyDependencies(modules, entries);
        verifyModuleConfiguration(modules, entries);
        verifySecurity(modules, entries);
    }

    /**
     * Each listed file must exist in the data folder and parse with a fresh YamlConfiguration. A
     * missing file or a parse failure adds one ERROR entry, and the single success entry appears
     * only when all eleven files parse. For example, one missing language file leaves validFiles
     * at 10, so only its error is reported.
     */
    private void verifyYamlFiles(List<DiagnosticEntry> entries) {
        String[] requiredFiles = {
                "config.yml",
                "AutoBroadcast.yml",
                "bannedwords.yml",
                "ChatBot.yml",
                "games.yml",
                "emojis.yml",
                "joins.yml",
                "centinela.yml"
        };

        String[] languageFiles = {
                "lang/es_ES.yml",
                "lang/en_US.yml",
                "lang/ru_RU.yml"
        };

        int validFiles = 0;

        // Verificar archivos principales
        for (String fileName : requiredFiles) {
            // Names are resolved against the plugin data folder, so the language files are looked
            // up in its lang subfolder.
            File file = new File(plugin.getDataFolder(), fileName);
            if (!file.exists()) {
                entries.add(DiagnosticEntry.error("Archivo faltante", fileName + " no existe en la carpeta del plugin."));
                continue;
            }

            // Any exception from load is caught, so one unreadable or malformed file does not stop
            // the rest from being checked; compact turns the exception into a short text.
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                validFiles++;
            } catch (Exception exception) {
                entries.add(DiagnosticEntry.error("YAML invalido", fileName + " contiene un error: " + compact(exception)));
            }
        }

        // Verificar archivos de idioma
        for (String fileName : languageFiles) {
            File file = new File(plugin.getDataFolder(), fileName);
            if (!file.exists()) {
                entries.add(DiagnosticEntry.error("Archivo faltante", fileName + " no existe en la carpeta del plugin."));
                continue;
            }

            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                validFiles++;
            } catch (Exception exception) {
                entries.add(DiagnosticEntry.error("YAML invalido", fileName + " contiene un error: " + compact(exception)));
            }
        }

        // Missing files are skipped with continue and never counted, so any missing or broken file
        // keeps this sum below the total.
        if (validFiles == (requiredFiles.length + languageFiles.length)) {
            entries.add(DiagnosticEntry.success("Configuraciones validadas", validFiles + " archivos YAML correctos."));
        }
    }

    /**
     * Collects every placeholder token from all loaded configurations, then compares the tokens
     * and the detected plugins. Each finding adds a report entry and, for a missing dependency,
     * warnings on the modules that would show unresolved text. It ends with the EssentialsDiscord
     * check.
     */
    private void verifyDependencies(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        DependencyManager dependencyManager = plugin.getDependencyManager();
        Set<String> placeholders = collectAllPlaceholderTokens();
        // The LinkedHashSet keeps tokens in first-seen order, so the preview lists the first five
        // external tokens in the order the configs were scanned.
        Set<String> externalPlaceholders = placeholders.stream()
                .filter(token -> !isInternalPlaceholder(token))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // With PlaceholderAPI present a success entry is added whatever tokens are used. Without
        // it, external tokens cause a warning plus warnings on three modules; with only internal
        // tokens the warning still appears, but no module is marked.
        if (dependencyManager.isPlaceholderApiAvailable()) {
            entries.add(DiagnosticEntry.success("PlaceholderAPI detectado", "Los placeholders externos pueden resolverse."));
        } else if (!externalPlaceholders.isEmpty()) {
            String detail = "Se encontraron placeholders externos sin soporte: " + preview(externalPlaceholders) + ".";
            entries.add(DiagnosticEntry.warning("PlaceholderAPI no detectado", detail));
            warn(modules, "chat-format", "PlaceholderAPI ausente; algunos formatos mostraran placeholders literales.");
            warn(modules, "hover-messages", "PlaceholderAPI ausente; el hover puede perder datos externos.");
            warn(modules, "joins", "PlaceholderAPI ausente; los mensajes pueden mostrar variables sin resolver.");
        } else {
            entries.add(DiagnosticEntry.warning("PlaceholderAPI no detectado", "Solo se usaran placeholders internos del plugin."));
        }

        // Triggered by the luckperms_ token prefix alone. When LuckPerms is installed a success
        // entry is added even if no such token exists; when it is absent and no token needs it,
        // nothing is reported.
        if (placeholders.stream().anyMatch(token -> token.startsWith("luckperms_")) && !dependencyManager.hasLuckPerms()) {
            entries.add(DiagnosticEntry.warning("LuckPerms no detectado", "Los placeholders de prefijo/rango externos no se resolveran."));
            warn(modules, "chat-format", "LuckPerms ausente; el prefijo/rango puede quedar vacio o literal.");
            warn(modules, "hover-messages", "LuckPerms ausente; el hover no podra enriquecer rangos externos.");
        } else if (dependencyManager.hasLuckPerms()) {
            entries.add(DiagnosticEntry.success("LuckPerms detectado", "Integracion de rangos disponible."));
        }

        // Independent of the placeholder scan: it depends only on which Match modes the configured
        // chat groups use.
        if (plugin.getChatFormatManager().requiresLuckPermsForConfiguredGroups() && !dependencyManager.hasLuckPerms()) {
            entries.add(DiagnosticEntry.warning(
                    "Formatos por grupo sin LuckPerms",
                    "Hay grupos con Match primary o inherited, pero no se pueden detectar sin LuckPerms."
            ));
            warn(modules, "chat-format", "Algunos formatos de Chat.Groups requieren LuckPerms; solo funcionaran los grupos con Match permission.");
        }

        // Balance is considered requested by the axochat_balance token or any token starting with
        // vault_; tokens are already lower case.
        boolean balanceRequested = placeholders.contains("axochat_balance")
                || placeholders.stream().anyMatch(token -> token.startsWith("vault_"));
        // A registered economy provider gives success whether or not balance is requested. The two
        // warnings only appear when balance is requested, and they tell "Vault installed without a
        // provider" apart from "Vault missing".
        if (dependencyManager.hasVaultEconomy()) {
            // A blank provider name is replaced by a fixed label so the entry never ends with an
            // empty name.
            String providerName = dependencyManager.getEconomyProviderName().isBlank()
                    ? "provider desconocido"
                    : dependencyManager.getEconomyProviderName();
            entries.add(DiagnosticEntry.success("Economia detectada por Vault", "Proveedor activo: " + providerName + "."));
        } else if (balanceRequested && dependencyManager.isVaultPluginAvailable()) {
            entries.add(DiagnosticEntry.warning("Vault detectado sin economia", "Vault esta instalado, pero ningun plugin registro un proveedor Economy."));
            warn(modules, "hover-messages", "Vault esta presente, pero no hay proveedor de economia registrado.");
        } else if (balanceRequested) {
            entries.add(DiagnosticEntry.warning("Vault no detectado", "Los placeholders de saldo usaran fallback."));
            warn(modules, "hover-messages", "Vault no detectado; el saldo se mostrara como fallback.");
        }

        // Error only when PlaceholderAPI is reported enabled but no AxoChat expansion object
        // exists.
        if (plugin.isPlaceholderAPIEnabled() && plugin.getPlaceholderExpansion() == null) {
            entries.add(DiagnosticEntry.error("Expansion interna no registrada", "PlaceholderAPI esta activo pero la expansion de AxoChat no se registro."));
        }

        verifyEssentialsDiscordBridge(entries);
    }

    /**
     * The hook defaults to enabled; when it is turned off in config, an info entry is added and no
     * further check runs.
     */
    private void verifyEssentialsDiscordBridge(List<DiagnosticEntry> entries) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("hooks.essentials-discord.enabled", true)) {
            entries.add(DiagnosticEntry.info("EssentialsDiscord omitido", "El hook esta deshabilitado por configuracion."));
            return;
        }

        // This AxoChat creates no bridge.
        EssentialsDiscordBridge bridge = null;
        if (bridge != null && bridge.isAvailable()) {
            entries.add(DiagnosticEntry.success("EssentialsDiscord detectado", "El chat procesado se reenviara mediante DiscordService."));
            return;
        }

        // Adds a warning only when the EssentialsDiscord plugin is enabled on the server;
        // otherwise this method adds no entry in this path.
        if (plugin.getServer().getPluginManager().isPluginEnabled("EssentialsDiscord")) {
            String detail = bridge != null ? bridge.getStateDescription() : "Bridge interno no inicializado.";
            entries.add(DiagnosticEntry.warning("EssentialsDiscord sin servicio", detail));
        }
    }

    /**
     * Checks the configuration of each operational module. Most problems produce both a module
     * warning, usually on chat-format, and a report entry. A format with no message placeholder is
     * an ERROR, because chat would lose the text, while a missing player placeholder is only a
     * WARNING.
     */
    private void verifyModuleConfiguration(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        FileConfiguration autoBroadcast = plugin.getConfigManager().getAutoBroadcast();
        // Format text and path both come from ChatFormatManager, so the reported path matches the
        // key the manager actually read.
        String globalChatFormat = plugin.getChatFormatManager().getGlobalFormat();
        String globalChatFormatPath = plugin.getChatFormatManager().getGlobalFormatPath();

        if (isOperational(modules, "chat-format") && !containsMessagePlaceholder(globalChatFormat)) {
            warn(modules, "chat-format", "El formato principal del chat no contiene un placeholder de mensaje.");
            entries.add(DiagnosticEntry.error("Formato de chat invalido", globalChatFormatPath + " debe incluir {message}, <message> o %message%."));
        }
        if (isOperational(modules, "chat-format") && !containsPlayerPlaceholder(globalChatFormat)) {
            warn(modules, "chat-format", "El formato principal del chat no contiene un placeholder de jugador.");
            entries.add(DiagnosticEntry.warning("Formato de chat incompleto", globalChatFormatPath + " no incluye %player_name%, %player_displayname% ni %player%."));
        }
        if (isOperational(modules, "chat-format")) {
            // The four checks per group are independent, so one group can add up to four entries
            // and four module warnings.
            for (ChatFormatManager.ConfiguredGroupFormat group : plugin.getChatFormatManager().getConfiguredGroups().values()) {
                String groupPath = group.path() + ".Format";
                String groupFormat = group.format();
                if (!containsMessagePlaceholder(groupFormat)) {
                    warn(modules, "chat-format", "El formato del grupo '" + group.key() + "' no muestra el mensaje del jugador.");
                    entries.add(DiagnosticEntry.error("Formato de grupo invalido", groupPath + " no contiene placeholder de mensaje."));
                }
                if (!containsPlayerPlaceholder(groupFormat)) {
                    warn(modules, "chat-format", "El formato del grupo '" + group.key() + "' no muestra el nombre del jugador.");
                    entries.add(DiagnosticEntry.warning("Formato de grupo incompleto", groupPath + " no incluye %player_name%, %player_displayname% ni %player%."));
                }
                if (!group.validMatchMode()) {
                    warn(modules, "chat-format", "El grupo '" + group.key() + "' tiene un Match desconocido; se usara primary.");
                    entries.add(DiagnosticEntry.warning("Match de grupo invalido", group.path() + ".Match debe ser primary, inherited o permission."));
                }
                // Permission is required only for PERMISSION mode; both null and blank count as
                // missing.
                if (group.matchMode() == ChatFormatManager.GroupMatchMode.PERMISSION && (group.permission() == null || group.permission().isBlank())) {
                    warn(modules, "chat-format", "El grupo '" + group.key() + "' usa Match permission sin definir Permission.");
                    entries.add(DiagnosticEntry.error("Permiso de grupo faltante", group.path() + ".Permission es obligatorio con Match permission."));
                }
            }
        }

        ConfigurationSection channels = config.getConfigurationSection("channels");
        // Channels are checked only when ChannelCommand reports the channel system as configured
        // and the section exists. A blank format gives one warning and skips the placeholder
        // check, so it is not reported twice. Channels are not checked for a player placeholder.
        if (ChannelCommand.isChannelSystemConfigured(plugin) && channels != null) {
            for (String channel : channels.getKeys(false)) {
                String format = config.getString("channels." + channel + ".format", "");
                if (format.isBlank()) {
                    entries.add(DiagnosticEntry.warning("Canal sin formato", "channels." + channel + ".format esta vacio."));
                    continue;
                }
                if (!containsMessagePlaceholder(format)) {
                    warn(modules, "chat-format", "El canal '" + channel + "' no muestra el mensaje del jugador.");
                    entries.add(DiagnosticEntry.error("Canal invalido", "channels." + channel + ".format no contiene placeholder de mensaje."));
                }
            }
        }

        // A blank general per-world format is skipped entirely. The group formats below are still
        // checked.
        if (isOperational(modules, "per-world-chat")) {
            String perWorldFormat = config.getString("per-world-chat.format", "");
            if (!perWorldFormat.isBlank()) {
                if (!containsMessagePlaceholder(perWorldFormat)) {
                    warn(modules, "chat-format", "El formato general de per-world-chat no muestra el mensaje del jugador.");
                    entries.add(DiagnosticEntry.error("Formato per-world invalido", "per-world-chat.format no contiene placeholder de mensaje."));
                }
                if (!containsPlayerPlaceholder(perWorldFormat)) {
                    warn(modules, "chat-format", "El formato general de per-world-chat no muestra el nombre del jugador.");
                    entries.add(DiagnosticEntry.warning("Formato per-world incompleto", "per-world-chat.format no incluye %player_name%, %player_displayname% ni %player%."));
                }
            }

            ConfigurationSection groupFormats = config.getConfigurationSection("per-world-chat.group-formats");
            if (groupFormats != null) {
                for (String groupKey : groupFormats.getKeys(false)) {
                    String path = "per-world-chat.group-formats." + groupKey;
                    // The key is read relative to the group-formats section; blank group formats
                    // are skipped without any entry.
                    String groupFormat = groupFormats.getString(groupKey, "");
                    if (groupFormat.isBlank()) {
                        continue;
                    }
                    if (!containsMessagePlaceholder(groupFormat)) {
                        warn(modules, "chat-format", "El grupo per-world '" + groupKey + "' no muestra el mensaje del jugador.");
                        entries.add(DiagnosticEntry.error("Formato per-world invalido", path + " no contiene placeholder de mensaje."));
                    }
                    if (!containsPlayerPlaceholder(groupFormat)) {
                        warn(modules, "chat-format", "El grupo per-world '" + groupKey + "' no muestra el nombre del jugador.");
                        entries.add(DiagnosticEntry.warning("Formato per-world incompleto", path + " no incluye %player_name%, %player_displayname% ni %player%."));
                    }
                }
            }

            ConfigurationSection groupedWorlds = config.getConfigurationSection("per-world-chat.grouped-worlds");
            // Each group-format key must also exist under grouped-worlds. This runs only when both
            // sections exist, so a missing grouped-worlds section produces no warning here.
            if (groupFormats != null && groupedWorlds != null) {
                for (String groupKey : groupFormats.getKeys(false)) {
                    if (!groupedWorlds.contains(groupKey)) {
                        entries.add(DiagnosticEntry.warning(
                                "Formato per-world sin grupo",
                                "Existe per-world-chat.group-formats." + groupKey + " sin un grupo equivalente en grouped-worlds."
                        ));
                    }
                }
            }
        }

        // Dependent modules get a warning only if they are operational themselves, but the summary
        // entry is added whenever chat-format is down.
        if (!isOperational(modules, "chat-format")) {
            for (String key : List.of("chat-emojis", "hover-messages", "chat-reactions", "placeholders")) {
                if (isOperational(modules, key)) {
                    warn(modules, key, "chat-format desactivado; la integracion completa con el flujo de chat queda limitada.");
                }
            }
            entries.add(DiagnosticEntry.warning("Flujo principal de chat limitado", "chat-format esta desactivado; algunos modulos perderan integracion."));
        }

        // spy needs private-messages operational; the broken dependency is reported as an error.
        if (isOperational(modules, "spy") && !isOperational(modules, "private-messages")) {
            warn(modules, "spy", "Private Messages es obligatorio para spy.");
            entries.add(DiagnosticEntry.error("Dependencia rota", "spy requiere que private-messages este activo."));
        }
        if (isOperational(modules, "chat-bubbles")) {
            warn(modules, "chat-bubbles", "Modulo experimental; no se recomienda para produccion.");
            entries.add(DiagnosticEntry.warning("Modulo experimental", "chat-bubbles sigue marcado como experimental."));
        }
        // A hover module with zero configured lines gets a warning even though it is operational.
        if (isOperational(modules, "hover-messages") && plugin.getHoverChatService().getConfiguredLineCount() == 0) {
            warn(modules, "hover-messages", "No hay lineas configuradas para el hover.");
            entries.add(DiagnosticEntry.warning("Hover vacio", "hover-chat.lines no contiene lineas utiles."));
        }
        if (isOperational(modules, "chat-reactions") && plugin.getReactionManager().getReactionDefinitionCount() == 0) {
            warn(modules, "chat-reactions", "No hay reacciones configuradas.");
            entries.add(DiagnosticEntry.warning("Reacciones vacias", "chat-reactions esta activo pero sin definiciones."));
        }
        if (isOperational(modules, "placeholders")) {
            String itemHoverToken = config.getString("item-placeholder.placeholder", "[item]");
            String format = config.getString("item-placeholder.format", "");
            // Checked only when item-placeholder.enabled is true (default). The configuration
            // counts as incomplete when the token is null or blank or the format is blank.
            if (config.getBoolean("item-placeholder.enabled", true) && (itemHoverToken == null || itemHoverToken.isBlank() || format.isBlank())) {
                warn(modules, "placeholders", "La configuracion de [item] esta incompleta.");
                entries.add(DiagnosticEntry.warning("Placeholder de item incompleto", "item-placeholder necesita placeholder y format validos."));
            }
        }
        // The interval and messages come from AutoBroadcast.yml, not config.yml; a non-positive
        // interval and an empty message list are reported independently, so both can appear.
        if (isOperational(modules, "auto-broadcast")) {
            long interval = autoBroadcast.getLong("interval", 300L);
            ConfigurationSection messages = autoBroadcast.getConfigurationSection("messages");
            if (interval <= 0L) {
                warn(modules, "auto-broadcast", "El intervalo del autobroadcast es invalido.");
                entries.add(DiagnosticEntry.error("Intervalo invalido", "AutoBroadcast.interval debe ser mayor que 0."));
            }
            if (messages == null || messages.getKeys(false).isEmpty()) {
                warn(modules, "auto-broadcast", "No hay mensajes configurados para autobroadcast.");
                entries.add(DiagnosticEntry.warning("Autobroadcast vacio", "AutoBroadcast.yml no contiene mensajes utilizables."));
            }
        }
        // Default 300 seconds. A value of 0 or less is an error, 1 to 29 only warns, and 30 or
        // more passes; for example, 15 adds the "aggressive" warning.
        if (isOperational(modules, "games")) {
            long interval = config.getLong("games.auto-event.interval-seconds", 300L);
            if (interval <= 0L) {
                warn(modules, "games", "El intervalo automatico de juegos es invalido.");
                entries.add(DiagnosticEntry.error("Intervalo de juegos invalido", "games.auto-event.interval-seconds debe ser mayor que 0."));
            } else if (interval < 30L) {
                warn(modules, "games", "El intervalo automatico es muy agresivo.");
                entries.add(DiagnosticEntry.warning("Intervalo de juegos agresivo", "Menos de 30 segundos puede generar spam y carga innecesaria."));
            }
            // The empty-pool check runs only when the loaded module really is a GamesModule with a
            // non-null GameManager; otherwise it is skipped silently.
            if (plugin.getModuleManager().getModule("games") instanceof GamesModule gamesModule
                    && gamesModule.getGameManager() != null
                    && gamesModule.getGameManager().getAvailableGames().isEmpty()) {
                warn(modules, "games", "No hay minijuegos disponibles tras la carga.");
                entries.add(DiagnosticEntry.warning("Pool de juegos vacio", "games.yml no habilito minijuegos validos."));
            }
        }
        if (isOperational(modules, "anti-spam")) {
            double messageDelay = config.getDouble("anti-spam.message-delay", 1.5D);
            double commandDelay = config.getDouble("anti-spam.command-delay", 1.0D);
            double similarity = config.getDouble("anti-spam.similarity-threshold", 0.85D);
            int memory = config.getInt("anti-spam.repeated-messages-memory", 3);
            // Valid ranges: both delays at least 0, memory at least 1, similarity above 0 and at
            // most 1. For example, the defaults 1.5, 1.0, 3 and 0.85 pass, while a similarity of
            // 1.2 or 0 adds one combined warning.
            if (messageDelay < 0.0D || commandDelay < 0.0D || memory < 1 || similarity <= 0.0D || similarity > 1.0D) {
                warn(modules, "anti-spam", "La configuracion contiene valores fuera de rango.");
                entries.add(DiagnosticEntry.warning("Anti-spam con valores invalidos", "Revisa delays, similarity-threshold y repeated-messages-memory."));
            }
        }
        if (isOperational(modules, "anti-unicode")) {
            String whitelist = config.getString("anti-unicode.whitelist", "");
            double strictness = config.getDouble("anti-unicode.thresholds.strict", 20.0D);
            double normalness = config.getDouble("anti-unicode.thresholds.normal", 40.0D);
            double relaxedness = config.getDouble("anti-unicode.thresholds.relaxed", 60.0D);
            // The whitelist must be non-blank and the thresholds positive with strict ≤ normal ≤
            // relaxed; equal values pass. The defaults 20, 40, 60 pass, while 50, 40, 60 fails
            // because strict exceeds normal.
            if (whitelist.isBlank() || strictness <= 0.0D || normalness <= 0.0D || relaxedness <= 0.0D || strictness > normalness || normalness > relaxedness) {
                warn(modules, "anti-unicode", "Thresholds o whitelist invalidos.");
                entries.add(DiagnosticEntry.warning("Anti-unicode inconsistente", "Las thresholds deben ser positivas y ascendentes."));
            }
        }
        if (isOperational(modules, "blocked-commands")) {
            List<String> blockedCommands = config.getStringList("blocked-commands.commands");
            if (blockedCommands.isEmpty()) {
                warn(modules, "blocked-commands", "No hay comandos bloqueados configurados.");
                entries.add(DiagnosticEntry.warning("Lista de bloqueos vacia", "blocked-commands.commands esta vacia."));
            }
        }
        if (isSentinelOperational(modules)) {
            FileConfiguration sentinelConfig = plugin.getConfigManager().getSentinel();
            if (sentinelConfig == null) {
                warn(modules, "sentinel", "centinela.yml no esta cargado.");
                entries.add(DiagnosticEntry.error("Centinela sin configuracion", "centinela.yml no pudo cargarse."));
            } else {
                // The blacklist submodule defaults to enabled; a warning is added only when it is
                // explicitly disabled.
                if (!sentinelConfig.getBoolean("modules.blacklist.enabled", true)) {
                    warn(modules, "sentinel", "Blacklist de Centinela desactivada.");
                    entries.add(DiagnosticEntry.warning("Blacklist de Centinela desactivada", "El filtrado por categorias no esta activo."));
                }
            }
        }
        if (isOperational(modules, "logs")) {
            // The default applies only when the key is absent; an explicitly empty value is
            // reported as an error.
            String fileName = config.getString("logs.file-name", "logs.txt");
            if (fileName == null || fileName.isBlank()) {
                warn(modules, "logs", "logs.file-name esta vacio.");
                entries.add(DiagnosticEntry.error("Archivo de logs invalido", "logs.file-name no puede quedar vacio."));
            }
        }
    }

    /**
     * When Centinela is operational it stands in for anti-spam, blocked-commands and anti-unicode,
     * so the three "disabled" warnings only appear without it. The remaining checks cover
     * MiniMessage, colors, click actions, reaction cooldown, command logging and sensitive
     * commands.
     */
    private void verifySecurity(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        boolean sentinelOperational = isSentinelOperational(modules);

        if (!sentinelOperational && !isOperational(modules, "anti-spam")) {
            entries.add(DiagnosticEntry.warning("Anti-spam desactivado", "El chat queda expuesto a flood y repeticion agresiva."));
        }
        if (!sentinelOperational && !isOperational(modules, "blocked-commands")) {
            entries.add(DiagnosticEntry.warning("Bloqueo de comandos desactivado", "Comandos sensibles del servidor quedan sin filtro."));
        }
        if (!sentinelOperational && !isOperational(modules, "anti-unicode")) {
            entries.add(DiagnosticEntry.warning("Anti-unicode desactivado", "Se reduce la proteccion frente a texto malicioso u ofuscado."));
        }
        // MiniMessage is allowed by default; an error is added when the security layer is then
        // switched off.
        if (config.getBoolean("chat.allow-minimessage", true) && !config.getBoolean("minimessage-security.enabled", true)) {
            warn(modules, "chat-format", "MiniMessage esta permitido sin la capa de seguridad.");
            entries.add(DiagnosticEntry.error("MiniMessage inseguro", "Activa minimessage-security para evitar etiquetas peligrosas."));
        }
        // require-minimessage-permission falls back to minimessage-permissions.enabled, which
        // defaults to true. With neither key set the permission is required and nothing is
        // reported; setting only minimessage-permissions.enabled to false gives the "open"
        // warning.
        if (config.getBoolean("chat.allow-minimessage", true)
                && !config.getBoolean("chat.require-minimessage-permission", config.getBoolean("minimessage-permissions.enabled", true))) {
            warn(modules, "chat-format", "MiniMessage esta habilitado sin permiso dedicado.");
            entries.add(DiagnosticEntry.warning("MiniMessage abierto", "Todos los jugadores podran usar etiquetas avanzadas."));
        }
        // Uses the same fallback chain. The permission name defaults to axochat.minimessage, so
        // only an explicitly blank value triggers this error.
        if (config.getBoolean("chat.allow-minimessage", true)
                && config.getBoolean("chat.require-minimessage-permission", config.getBoolean("minimessage-permissions.enabled", true))
                && isBlank(config.getString("chat.minimessage-permission", "axochat.minimessage"))) {
            warn(modules, "chat-format", "MiniMessage requiere permiso, pero chat.minimessage-permission esta vacio.");
            entries.add(DiagnosticEntry.error("Permiso MiniMessage invalido", "Define chat.minimessage-permission o desactiva require-minimessage-permission."));
        }
        // Colors follow the same pattern as MiniMessage: allowed by default, warned when no
        // permission is required, and an error when a permission is required but blank.
        if (config.getBoolean("chat.allow-colors", true) && !config.getBoolean("chat.require-color-permission", true)) {
            entries.add(DiagnosticEntry.warning("Colores sin restriccion", "Todos los jugadores podran usar formatos de color."));
        }
        if (config.getBoolean("chat.allow-colors", true)
                && config.getBoolean("chat.require-color-permission", true)
                && isBlank(config.getString("chat.color-permission", "axochat.color"))) {
            warn(modules, "chat-format", "Los colores requieren permiso, pero chat.color-permission esta vacio.");
            entries.add(DiagnosticEntry.error("Permiso de color invalido", "Define chat.color-permission o desactiva require-color-permission."));
        }
        // run_command defaults to off. Once allowed, it always adds an entry: an error if its
        // permission is blank, otherwise a warning naming the permission.
        if (config.getBoolean("minimessage-security.rules.run_command.allow", false)) {
            String permission = config.getString("minimessage-security.rules.run_command.permission", "axochat.minimessage.run_command");
            if (permission == null || permission.isBlank()) {
                entries.add(DiagnosticEntry.error("run_command sin permiso", "Define un permiso explicito para click:run_command."));
            } else {
                entries.add(DiagnosticEntry.warning("run_command habilitado", "Revisa cuidadosamente a quien otorgas " + permission + "."));
            }
        }
        // The per-rule permissions matter only when the security layer is on; each rule falls back
        // to its default permission when the key is absent.
        if (config.getBoolean("minimessage-security.enabled", true)) {
            verifyMiniMessageRulePermission(entries, modules, "hover", "axochat.minimessage.hover");
            verifyMiniMessageRulePermission(entries, modules, "click_base", "axochat.minimessage.click");
            verifyMiniMessageRulePermission(entries, modules, "open_url", "axochat.minimessage.open_url");
        }
        // A cooldown of 0 or less disables reaction throttling; this is checked only while the
        // module is operational.
        if (isOperational(modules, "chat-reactions") && config.getLong("chat-reactions.cooldown-seconds", 3L) <= 0L) {
            warn(modules, "chat-reactions", "Cooldown de reacciones desactivado.");
            entries.add(DiagnosticEntry.warning("Cooldown de reacciones en 0", "Puede facilitar spam visual en el chat."));
        }
        // log-commands defaults to true, so this warning appears whenever the logs module is
        // operational and the key is left unset.
        if (isOperational(modules, "logs") && config.getBoolean("logs.log-commands", true)) {
            warn(modules, "logs", "El log de comandos puede registrar credenciales o datos sensibles.");
            entries.add(DiagnosticEntry.warning("Log de comandos activo", "Considera desactivarlo en produccion si hay comandos sensibles."));
        }
        // The list comes from Centinela's commands.blocked-roots when Centinela is operational,
        // otherwise from config. Entries are normalised so "PL" and "/Plugins" become "/pl" and
        // "/plugins", which leaves "/ver, /version" reported as missing. Sorting gives a fixed
        // order because Set.of iteration order is unspecified.
        if (isOperational(modules, "blocked-commands") || sentinelOperational) {
            List<String> blockedCommands = sentinelOperational
                    ? plugin.getConfigManager().getSentinel().getStringList("commands.blocked-roots")
                    : config.getStringList("blocked-commands.commands");
            Set<String> blocked = blockedCommands.stream()
                    .map(command -> command.replaceFirst("^/", "").toLowerCase(Locale.ROOT))
                    .map(command -> "/" + command)
                    .collect(Collectors.toSet());
            List<String> missing = SENSITIVE_COMMANDS.stream()
                    .filter(command -> !blocked.contains(command))
                    .sorted()
                    .toList();
            if (!missing.isEmpty()) {
                entries.add(DiagnosticEntry.warning("Comandos sensibles sin bloqueo", "Faltan: " + String.join(", ", missing)));
            }
        }
    }

    /**
     * The only phase that changes runtime state. Expired registry entries are removed first, and
     * the counts are taken after that. With chat-reactions not operational, 3 messages and 2
     * viewers, everything is cleared and 5 records are reported; with reactions operational,
     * leftovers are only counted.
     */
    private void runOptimizations(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        plugin.getChatMessageRegistry().cleanupExpired();
        int cachedMessages = plugin.getChatMessageRegistry().getMessageCount();
        int trackedViewers = plugin.getChatMessageRegistry().getLastSeenCount();
        if (!isOperational(modules, "chat-reactions") && (cachedMessages > 0 || trackedViewers > 0)) {
            plugin.getChatMessageRegistry().clear();
            entries.add(DiagnosticEntry.success("Cache temporal depurada", "Se limpiaron " + (cachedMessages + trackedViewers) + " registros de reacciones."));
        } else if (cachedMessages == 0 && trackedViewers == 0) {
            entries.add(DiagnosticEntry.success("Cache temporal sincronizada", "No se detectaron residuos de reacciones."));
        } else {
            entries.add(DiagnosticEntry.success("Cache temporal revisada", cachedMessages + " mensajes y " + trackedViewers + " referencias activas."));
        }

        // These entries only report counts; a count of zero is still added as success.
        int emojiCount = plugin.getEmojiManager().getNamedEmojiCount() + plugin.getEmojiManager().getFaceEmojiCount();
        entries.add(DiagnosticEntry.success("Cache de emojis precargada", emojiCount + " entradas disponibles en memoria."));
        entries.add(DiagnosticEntry.success("Cache de formatos de chat preparada", plugin.getChatFormatManager().getConfiguredGroupCount() + " formatos por grupo disponibles."));
        int reactionCount = plugin.getReactionManager().getReactionDefinitionCount();
        entries.add(DiagnosticEntry.success("Definiciones de reacciones precargadas", reactionCount + " reacciones listas."));

        if (isOperational(modules, "hover-messages") && plugin.getHoverChatService().getConfiguredLineCount() > 0) {
            entries.add(DiagnosticEntry.success("Hover cache preparado", plugin.getHoverChatService().getConfiguredLineCount() + " lineas listas para render."));
        } else {
            entries.add(DiagnosticEntry.info("Hover cache omitido", "El modulo hover-messages no esta activo o no tiene contenido."));
        }

        // Pending tasks are counted only on Bukkit schedulers; on Folia an info entry is added
        // instead of a count.
        if (!plugin.getSchedulerAdapter().isFolia()) {
            int pluginTasks = countPluginPendingTasks();
            entries.add(DiagnosticEntry.success("Schedulers inspeccionados", pluginTasks + " tareas del plugin activas tras la carga."));
        } else {
            entries.add(DiagnosticEntry.info("Schedulers regionales activos", "Servidor Folia detectado; la inspeccion usa wrappers regionales."));
        }
    }

    /**
     * Adds exactly five summary entries: module load errors, the initial-phase error count,
     * scheduler load, temporary leftovers and the security baseline.
     */
    private void runFinalVerification(Map<String, ModuleStatus> modules,
                                      List<DiagnosticEntry> initialVerification,
                                      List<DiagnosticEntry> finalVerification) {
        // Counts modules whose state is ERROR after loading; this is independent of the entry
        // lists.
        long moduleErrors = modules.values().stream().filter(status -> status.getState() == ModuleHealthState.ERROR).count();
        if (moduleErrors == 0L) {
            finalVerification.add(DiagnosticEntry.success("Estado final de modulos consistente", "No se detectaron errores de carga pendientes."));
        } else {
            finalVerification.add(DiagnosticEntry.error("Persisten modulos con error", moduleErrors + " modulos siguen en estado ERROR."));
        }

        // Counts only ERROR-severity entries from the initial phase. Any of them makes this a
        // warning here, not an error.
        long initialErrors = initialVerification.stream().filter(entry -> entry.severity() == DiagnosticSeverity.ERROR).count();
        if (initialErrors == 0L) {
            finalVerification.add(DiagnosticEntry.success("Sin errores criticos", "La verificacion inicial no dejo fallos bloqueantes."));
        } else {
            finalVerification.add(DiagnosticEntry.warning("Incidencias pendientes", initialErrors + " errores de configuracion o seguridad requieren revision."));
        }

        if (!plugin.getSchedulerAdapter().isFolia()) {
            int totalTasks = countPluginPendingTasks();
            // The allowed count is the expected long-running tasks plus a slack of two. With
            // auto-broadcast and games auto-events both active the expectation is 3, so up to 5
            // tasks pass and 6 warns.
            int expectedMax = expectedLongRunningTasks(modules);
            if (totalTasks <= expectedMax + 2) {
                finalVerification.add(DiagnosticEntry.success("Schedulers bajo control", totalTasks + " tareas activas dentro del umbral esperado."));
            } else {
                finalVerification.add(DiagnosticEntry.warning("Posibles tareas duplicadas", "Se detectaron " + totalTasks + " tareas para un umbral esperado de " + expectedMax + "."));
            }
        } else {
            finalVerification.add(DiagnosticEntry.info("Verificacion de schedulers limitada", "Folia no expone el mismo inventario de tareas que Bukkit."));
        }

        // Both values are read again after the optimization pass, so a registry cleared there
        // counts as zero here.
        int reactionResidues = plugin.getReactionManager().getActiveReactionCount();
        int messageCache = plugin.getChatMessageRegistry().getMessageCount();
        if (reactionResidues == 0 && messageCache == 0) {
            finalVerification.add(DiagnosticEntry.success("Sin residuos temporales", "No quedaron reacciones activas ni cache temporal innecesaria."));
        } else {
            finalVerification.add(DiagnosticEntry.warning("Residuos temporales detectados", "Reacciones activas: " + reactionResidues + ", cache: " + messageCache + "."));
        }

        if (isSecurityBaselineHealthy(modules)) {
            finalVerification.add(DiagnosticEntry.success("Sin riesgos criticos de exploit", "Las protecciones basicas de entrada permanecen activas."));
        } else {
            finalVerification.add(DiagnosticEntry.warning("Riesgo residual de seguridad", "Una o mas protecciones clave quedaron desactivadas o debilitadas."));
        }
    }

    /**
     * Fails at once when MiniMessage is allowed without its security layer. With Centinela
     * operational, all five of its submodules must stay enabled (each defaults to true). Otherwise
     * blocked-commands and anti-unicode must be operational, plus either anti-spam or a positive
     * anti-spam.message-delay, which here defaults to 0 when the key is absent.
     */
    private boolean isSecurityBaselineHealthy(Map<String, ModuleStatus> modules) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (config.getBoolean("chat.allow-minimessage", true) && !config.getBoolean("minimessage-security.enabled", true)) {
            return false;
        }
        if (isSentinelOperational(modules)) {
            FileConfiguration sentinelConfig = plugin.getConfigManager().getSentinel();
            return sentinelConfig != null
                    && sentinelConfig.getBoolean("modules.blacklist.enabled", true)
                    && sentinelConfig.getBoolean("modules.syntax.enabled", true)
                    && sentinelConfig.getBoolean("modules.blocked-commands.enabled", true)
                    && sentinelConfig.getBoolean("modules.allowed-characters.enabled", true)
                    && sentinelConfig.getBoolean("modules.cooldown.enabled", true);
        }
        return isOperational(modules, "blocked-commands")
                && isOperational(modules, "anti-unicode")
                && (isOperational(modules, "anti-spam") || config.getDouble("anti-spam.message-delay", 0.0D) > 0.0D);
    }

    /**
     * All three conditions are required: the sentinel module is operational, centinela.yml is
     * loaded, and its top-level enabled flag is not false.
     */
    private boolean isSentinelOperational(Map<String, ModuleStatus> modules) {
        FileConfiguration sentinelConfig = plugin.getConfigManager().getSentinel();
        return isOperational(modules, "sentinel") && sentinelConfig != null && sentinelConfig.getBoolean("enabled", true);
    }

    /**
     * Export is off by default. A null or blank file name falls back to diagnostics.log in the
     * data folder. Each report is appended under a timestamp header preceded by an empty line, in
     * UTF-8, with CREATE and APPEND, so the file grows with every audit. An IOException is logged
     * as a warning and does not stop the audit.
     */
    private void exportIfEnabled(PluginDiagnosticsReport report) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("diagnostics.export-report", false)) {
            return;
        }

        String exportFileName = config.getString("diagnostics.export-file-name", "diagnostics.log");
        if (exportFileName == null || exportFileName.isBlank()) {
            exportFileName = "diagnostics.log";
        }

        File exportFile = new File(plugin.getDataFolder(), exportFileName);
        String header = System.lineSeparator()
                + "===== " + EXPORT_HEADER_FORMAT.format(report.getGeneratedAt()) + " =====" + System.lineSeparator();
        try {
            Files.writeString(
                    exportFile.toPath(),
                    header + printer.buildPlainTextReport(report),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo exportar el reporte de diagnostico: " + compact(exception));
        }
    }

    /**
     * Insertion order follows the module list; if two modules share a key, the later one replaces
     * the earlier in the map, while the list keeps both.
     */
    private Map<String, ModuleStatus> indexByKey(List<ModuleStatus> modules) {
        Map<String, ModuleStatus> indexed = new LinkedHashMap<>();
        for (ModuleStatus module : modules) {
            indexed.put(module.getKey(), module);
        }
        return indexed;
    }

    /**
     * Warnings are silently dropped for unknown keys and for modules that are not operational, so
     * a disabled module never collects warnings.
     */
    private void warn(Map<String, ModuleStatus> modules, String key, String warning) {
        ModuleStatus module = modules.get(key);
        if (module != null && module.getState().isOperational()) {
            module.addWarning(warning);
        }
    }

    private boolean isOperational(Map<String, ModuleStatus> modules, String key) {
        ModuleStatus module = modules.get(key);
        return module != null && module.getState().isOperational();
    }

    /**
     * Returns -1 on Folia; both callers check isFolia first. Otherwise it counts Bukkit pending
     * tasks whose owner equals this plugin.
     */
    private int countPluginPendingTasks() {
        if (plugin.getSchedulerAdapter().isFolia()) {
            return -1;
        }
        return (int) Bukkit.getScheduler().getPendingTasks().stream()
                .filter(task -> plugin.equals(task.getOwner()))
                .count();
    }

    /**
     * Starts at one base task and adds one each for active auto-broadcast (enabled in
     * AutoBroadcast.yml, default true) and active game auto-events, giving a value from 1 to 3.
     */
    private int expectedLongRunningTasks(Map<String, ModuleStatus> modules) {
        int expected = 1;
        if (isOperational(modules, "auto-broadcast") && plugin.getConfigManager().getAutoBroadcast().getBoolean("enabled", true)) {
            expected++;
        }
        if (isOperational(modules, "games") && plugin.getConfigManager().getConfig().getBoolean("games.auto-event.enabled", true)) {
            expected++;
        }
        return expected;
    }

    /**
     * Scans every main configuration and, when a language manager exists, each language
     * configuration. Every string value is matched, and each token is lower-cased into an ordered
     * set, so "%Player_Name%" and "%player_name%" give the single token player_name.
     */
    private Set<String> collectAllPlaceholderTokens() {
        ConfigManager configManager = plugin.getConfigManager();
        List<String> raw = new ArrayList<>();
        // Arrays.asList admite configuraciones nulas (p. ej. centinela.yml sin cargar)
        List<FileConfiguration> configs = new ArrayList<>(Arrays.asList(
                configManager.getConfig(),
                configManager.getAutoBroadcast(),
                configManager.getBannedWords(),
                configManager.getChatBot(),
                configManager.getGames(),
                configManager.getEmojis(),
                configManager.getJoins(),
                configManager.getSentinel()
        ));
        // The language manager is null-checked because language files are added only when it
        // exists.
        if (plugin.getLanguageManager() != null) {
            configs.addAll(plugin.getLanguageManager().getLanguageConfigurations());
        }
        for (FileConfiguration configuration : configs) {
            collectStrings(configuration, raw);
        }
        Set<String> placeholders = new LinkedHashSet<>();
        for (String value : raw) {
            Matcher matcher = PLACEHOLDER_PATTERN.matcher(value);
            while (matcher.find()) {
                placeholders.add(matcher.group(1).toLowerCase(Locale.ROOT));
            }
        }
        return placeholders;
    }

    /**
     * Walks section values recursively; only strings, lists and nested sections are visited, while
     * numbers, booleans and keys are ignored. A null section returns at once, which is how an
     * unloaded configuration in the list is skipped.
     */
    private void collectStrings(ConfigurationSection section, Collection<String> values) {
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            if (value instanceof ConfigurationSection nested) {
                collectStrings(nested, values);
            } else if (value instanceof String raw) {
                values.add(raw);
            } else if (value instanceof List<?> list) {
                collectListStrings(list, values);
            }
        }
    }

    /**
     * Collects string elements and the values of map elements, which is how YAML lists of mappings
     * are read; other element types are skipped.
     */
    private void collectListStrings(List<?> list, Collection<String> values) {
        for (Object element : list) {
            if (element instanceof String raw) {
                values.add(raw);
            } else if (element instanceof Map<?, ?> map) {
                collectMapStrings(map, values);
            }
        }
    }

    /**
     * Only map values are scanned, never keys; nested lists and maps recurse through the two
     * helpers.
     */
    private void collectMapStrings(Map<?, ?> map, Collection<String> values) {
        for (Object value : map.values()) {
            if (value instanceof String raw) {
                values.add(raw);
            } else if (value instanceof List<?> list) {
                collectListStrings(list, values);
            } else if (value instanceof Map<?, ?> nested) {
                collectMapStrings(nested, values);
            }
        }
    }

    /**
     * Tokens arrive already lower case. Fixed names plus the axochat_ prefix count as internal, so
     * axochat_balance is internal while vault_eco_balance is external.
     */
    private boolean isInternalPlaceholder(String token) {
        return token.equals("prefix")
                || token.equals("rank")
                || token.equals("player")
                || token.equals("player_name")
                || token.equals("player_displayname")
                || token.equals("message")
                || token.startsWith("axochat_");
    }

    /**
     * Accepts any of the three message syntaxes; a null format counts as missing.
     */
    private boolean containsMessagePlaceholder(String format) {
        return format != null && (format.contains("{message}") || format.contains("<message>") || format.contains("%message%"));
    }

    /**
     * Plain substring checks; "%player_name%" does not contain "%player%" because of the
     * underscore, so each form is listed separately. Null counts as missing.
     */
    private boolean containsPlayerPlaceholder(String format) {
        return format != null && (format.contains("%player_name%") || format.contains("%player_displayname%") || format.contains("%player%"));
    }

    /**
     * The default permission applies when the key is absent, so this error appears only for an
     * explicitly blank permission.
     */
    private void verifyMiniMessageRulePermission(List<DiagnosticEntry> entries,
                                                 Map<String, ModuleStatus> modules,
                                                 String ruleKey,
                                                 String defaultPermission) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        String permission = config.getString("minimessage-security.rules." + ruleKey + ".permission", defaultPermission);
        if (isBlank(permission)) {
            warn(modules, "chat-format", "La regla MiniMessage '" + ruleKey + "' no tiene permiso configurado.");
            entries.add(DiagnosticEntry.error("Permiso MiniMessage faltante", "Define minimessage-security.rules." + ruleKey + ".permission."));
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Shows at most the first five tokens with their percent signs restored; with seven tokens
     * only five are listed and no marker shows the rest.
     */
    private String preview(Collection<String> values) {
        return values.stream()
                .limit(5)
                .map(value -> "%" + value + "%")
                .collect(Collectors.joining(", "));
    }

    /**
     * Uses the simple class name, plus the message when one exists; an IOException with no message
     * becomes just "IOException".
     */
    private String compact(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName()
                : throwable.getClass().getSimpleName() + ": " + message;
    }
}
