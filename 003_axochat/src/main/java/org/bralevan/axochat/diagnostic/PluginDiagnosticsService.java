package org.bralevan.axochat.diagnostic;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDiagnosticsService {

    private static final DateTimeFormatter EXPORT_HEADER_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AxoChat plugin;
    private final DiagnosticsConsolePrinter printer;
    /**
     * Null until the first audit finishes.
     */
    private PluginDiagnosticsReport lastReport;

    public PluginDiagnosticsService(AxoChat plugin) {
        this.plugin = plugin;
        this.printer = new DiagnosticsConsolePrinter(plugin);
    }

    /**
     * Every call reloads the modules through loadModules before auditing, so the report reflects
     * the state after that reload. The three phases share one module map, and warn() adds warnings
     * to those ModuleStatus objects.
     */
    public PluginDiagnosticsReport runLifecycleAudit(String triggerLabel, boolean printToConsole) {
        List<ModuleStatus> modules = plugin.getModuleManager().loadModules();
        Map<String, ModuleStatus> modulesByKey = indexByKey(modules);

        List<DiagnosticEntry> initialVerification = new ArrayList<>();
        runInitialVerification(modulesByKey, initialVerification);

        List<DiagnosticEntry> optimizations = new ArrayList<>();
        runOptimizations(modulesByKey, optimizations);

        List<DiagnosticEntry> finalVerification = new ArrayList<>();
        // This must run after runOptimizations. It counts initial ERROR entries and re-reads the
        // message cache, which the optimization step may already have trimmed or cleared.
        runFinalVerification(modulesByKey, initialVerification, finalVerification);

        PluginDiagnosticsReport report = new PluginDiagnosticsReport(
                triggerLabel,
                LocalDateTime.now(),
                modules,
                initialVerification,
                optimizations,
                finalVerification
        );
        // Stored before printing and export, so sendModuleSnapshot sees this report even if
        // console printing fails.
        lastReport = report;

        if (printToConsole) {
            printer.printFullReport(report);
        }
        exportIfEnabled(report);
        return report;
    }

    public PluginDiagnosticsReport getLastReport() {
        return lastReport;
    }

    /**
     * Without a completed audit, the sender gets an error message and no snapshot is sent.
     */
    public void sendModuleSnapshot(CommandSender sender) {
        if (lastReport == null) {
            sender.sendMessage(ChatColor.RED + "[AxoChat] Aun no existe un reporte de diagnostico cargado.");
            return;
        }
        printer.sendModuleSnapshot(sender, lastReport);
    }

    /**
     * All four checks append to one list in this order. runFinalVerification later counts its
     * ERROR entries.
     */
    private void runInitialVerification(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        verifyYamlFiles(entries);
        DiagnosticsVerificationService.verifyDependencies(plugin, modules, entries);
        verifyModuleConfiguration(modules, entries);
        verifySecurity(modules, entries);
    }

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
            File file = new File(plugin.getDataFolder(), fileName);
            if (!file.exists()) {
                entries.add(DiagnosticEntry.error("Archivo faltante", fileName + " no existe en la carpeta del plugin."));
                continue;
            }

            // Any load failure, whether I/O or YAML syntax, becomes an error entry, and the loop
            // moves on to the next file.
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.load(file);
                validFiles++;
            } catch (Exception exception) {
                entries.add(DiagnosticEntry.error("YAML invalido", fileName + " contiene un error: " + DiagnosticsTextService.compact(exception)));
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
                entries.add(DiagnosticEntry.error("YAML invalido", fileName + " contiene un error: " + DiagnosticsTextService.compact(exception)));
            }
        }

        // Success is reported only when all 11 files, 8 main and 3 language, both exist and parse.
        // One missing or broken file suppresses it.
        if (validFiles == (requiredFiles.length + languageFiles.length)) {
            entries.add(DiagnosticEntry.success("Configuraciones validadas", validFiles + " archivos YAML correctos."));
        }
    }

    private void verifyModuleConfiguration(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        DiagnosticsVerificationService.verifyModuleConfiguration(plugin, modules, entries);
        if (isSentinelOperational(modules)) {
            FileConfiguration sentinelConfig = plugin.getConfigManager().getSentinel();
            if (sentinelConfig == null) {
                warn(modules, "sentinel", "centinela.yml no esta cargado.");
                entries.add(DiagnosticEntry.error("Centinela sin configuracion", "centinela.yml no pudo cargarse."));
            } else {
                if (!sentinelConfig.getBoolean("modules.blacklist.enabled", true)) {
                    warn(modules, "sentinel", "Blacklist de Centinela desactivada.");
                    entries.add(DiagnosticEntry.warning("Blacklist de Centinela desactivada", "El filtrado por categorias no esta activo."));
                }
            }
        }
    }

    private void verifySecurity(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        DiagnosticsVerificationService.verifySecurity(plugin, modules, entries);
        // This uses the permission fallback chain of the MiniMessage check in
        // DiagnosticsVerificationService. It flags a blank permission name while a permission is
        // required.
        if (config.getBoolean("chat.allow-minimessage", true)
                && config.getBoolean("chat.require-minimessage-permission", config.getBoolean("minimessage-permissions.enabled", true))
                && isBlank(config.getString("chat.minimessage-permission", "axochat.minimessage"))) {
            warn(modules, "chat-format", "MiniMessage requiere permiso, pero chat.minimessage-permission esta vacio.");
            entries.add(DiagnosticEntry.error("Permiso MiniMessage invalido", "Define chat.minimessage-permission o desactiva require-minimessage-permission."));
        }
        if (config.getBoolean("chat.allow-colors", true)
                && config.getBoolean("chat.require-color-permission", true)
                && isBlank(config.getString("chat.color-permission", "axochat.color"))) {
            warn(modules, "chat-format", "Los colores requieren permiso, pero chat.color-permission esta vacio.");
            entries.add(DiagnosticEntry.error("Permiso de color invalido", "Define chat.color-permission o desactiva require-color-permission."));
        }
        // Rule permissions are checked only while the security layer is enabled. A blank
        // permission for hover, click_base or open_url is an error.
        if (config.getBoolean("minimessage-security.enabled", true)) {
            verifyMiniMessageRulePermission(entries, modules, "hover", "axochat.minimessage.hover");
            verifyMiniMessageRulePermission(entries, modules, "click_base", "axochat.minimessage.click");
            verifyMiniMessageRulePermission(entries, modules, "open_url", "axochat.minimessage.open_url");
        }
    }

    /**
     * This phase changes state. Expired registry entries are removed first, so the counts below
     * exclude them. The whole registry is cleared only when chat-reactions is not operational.
     */
    private void runOptimizations(Map<String, ModuleStatus> modules, List<DiagnosticEntry> entries) {
        plugin.getChatMessageRegistry().cleanupExpired();
        int cachedMessages = plugin.getChatMessageRegistry().getMessageCount();
        int trackedViewers = plugin.getChatMessageRegistry().getLastSeenCount();
        if (!isOperational(modules, "chat-reactions") && (cachedMessages > 0 || trackedViewers > 0)) {
            plugin.getChatMessageRegistry().clear();
            // The reported total adds messages and viewer references. For example, 4 messages and
            // 2 viewers report 6 records.
            entries.add(DiagnosticEntry.success("Cache temporal depurada", "Se limpiaron " + (cachedMessages + trackedViewers) + " registros de reacciones."));
        } else if (cachedMessages == 0 && trackedViewers == 0) {
            entries.add(DiagnosticEntry.success("Cache temporal sincronizada", "No se detectaron residuos de reacciones."));
        } else {
            entries.add(DiagnosticEntry.success("Cache temporal revisada", cachedMessages + " mensajes y " + trackedViewers + " referencias activas."));
        }

        int emojiCount = plugin.getEmojiManager().getNamedEmojiCount() + plugin.getEmojiManager().getFaceEmojiCount();
        entries.add(DiagnosticEntry.success("Cache de emojis precargada", emojiCount + " entradas disponibles en memoria."));
        // This reports counts gathered from the managers.
        entries.add(DiagnosticEntry.success("Cache de formatos de chat preparada", plugin.getChatFormatManager().getConfiguredGroupCount() + " formatos por grupo disponibles."));
        int reactionCount = plugin.getReactionManager().getReactionDefinitionCount();
        entries.add(DiagnosticEntry.success("Definiciones de reacciones precargadas", reactionCount + " reacciones listas."));

        if (isOperational(modules, "hover-messages") && plugin.getHoverChatService().getConfiguredLineCount() > 0) {
            entries.add(DiagnosticEntry.success("Hover cache preparado", plugin.getHoverChatService().getConfiguredLineCount() + " lineas listas para render."));
        } else {
            entries.add(DiagnosticEntry.info("Hover cache omitido", "El modulo hover-messages no esta activo o no tiene contenido."));
        }

        // Folia has no Bukkit task inventory, so only an info entry is added there.
        if (!plugin.getSchedulerAdapter().isFolia()) {
            int pluginTasks = countPluginPendingTasks();
            entries.add(DiagnosticEntry.success("Schedulers inspeccionados", pluginTasks + " tareas del plugin activas tras la carga."));
        } else {
            entries.add(DiagnosticEntry.info("Schedulers regionales activos", "Servidor Folia detectado; la inspeccion usa wrappers regionales."));
        }
    }

    private void runFinalVerification(Map<String, ModuleStatus> modules,
                                      List<DiagnosticEntry> initialVerification,
                                      List<DiagnosticEntry> finalVerification) {
        // Only ERROR counts as a lingering module failure. Other states pass.
        long moduleErrors = modules.values().stream().filter(status -> status.getState() == ModuleHealthState.ERROR).count();
        if (moduleErrors == 0L) {
            finalVerification.add(DiagnosticEntry.success("Estado final de modulos consistente", "No se detectaron errores de carga pendientes."));
        } else {
            finalVerification.add(DiagnosticEntry.error("Persisten modulos con error", moduleErrors + " modulos siguen en estado ERROR."));
        }

        // Only ERROR entries from the initial phase count. Warnings never turn this result into a
        // warning.
        long initialErrors = initialVerification.stream().filter(entry -> entry.severity() == DiagnosticSeverity.ERROR).count();
        if (initialErrors == 0L) {
            finalVerification.add(DiagnosticEntry.success("Sin errores criticos", "La verificacion inicial no dejo fallos bloqueantes."));
        } else {
            finalVerification.add(DiagnosticEntry.warning("Incidencias pendientes", initialErrors + " errores de configuracion o seguridad requieren revision."));
        }

        if (!plugin.getSchedulerAdapter().isFolia()) {
            int totalTasks = countPluginPendingTasks();
            int expectedMax = expectedLongRunningTasks(modules);
            // Two extra tasks are tolerated above the expected count. With auto-broadcast and
            // games both active, expectedMax is 3 and up to 5 tasks still count as under control.
            // The warning text shows expectedMax, not the tolerated limit.
            if (totalTasks <= expectedMax + 2) {
                finalVerification.add(DiagnosticEntry.success("Schedulers bajo control", totalTasks + " tareas activas dentro del umbral esperado."));
            } else {
                finalVerification.add(DiagnosticEntry.warning("Posibles tareas duplicadas", "Se detectaron " + totalTasks + " tareas para un umbral esperado de " + expectedMax + "."));
            }
        } else {
            finalVerification.add(DiagnosticEntry.info("Verificacion de schedulers limitada", "Folia no expone el mismo inventario de tareas que Bukkit."));
        }

        // When chat-reactions is operational the cache is kept, so a nonzero count here is
        // expected and only produces a warning.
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
     * MiniMessage allowed without its security layer fails at once. With Centinela operational,
     * all five of its submodules must be enabled, and a missing key counts as enabled. Without
     * Centinela, blocked-commands and anti-unicode must be operational, plus either anti-spam or a
     * positive message-delay.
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

    private boolean isSentinelOperational(Map<String, ModuleStatus> modules) {
        FileConfiguration sentinelConfig = plugin.getConfigManager().getSentinel();
        return isOperational(modules, "sentinel") && sentinelConfig != null && sentinelConfig.getBoolean("enabled", true);
    }

    /**
     * Appends to a file in the data folder and creates it if absent, so reports accumulate across
     * runs. Each block starts with a line break and a timestamp header. An IOException is only
     * logged, and the audit result is still returned.
     */
    private void exportIfEnabled(PluginDiagnosticsReport report) {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        if (!config.getBoolean("diagnostics.export-report", false)) {
            return;
        }

        String exportFileName = config.getString("diagnostics.export-file-name", "diagnostics.log");
        // A blank or null file name falls back to the default.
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
            plugin.getLogger().warning("No se pudo exportar el reporte de diagnostico: " + DiagnosticsTextService.compact(exception));
        }
    }

    /**
     * Keeps list order. A duplicate key overwrites the earlier status but keeps the first
     * insertion position.
     */
    private Map<String, ModuleStatus> indexByKey(List<ModuleStatus> modules) {
        Map<String, ModuleStatus> indexed = new LinkedHashMap<>();
        for (ModuleStatus module : modules) {
            indexed.put(module.getKey(), module);
        }
        return indexed;
    }

    /**
     * Warnings for absent or non-operational modules are dropped silently, so callers need no
     * guard.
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
     * Returns -1 on Folia. Both callers check isFolia first and never reach that value. Only
     * pending tasks whose owner equals this plugin are counted.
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
     * Starts at 1 for a baseline task. It adds 1 for auto-broadcast and 1 for the games
     * auto-event, each only when the module is operational and its enabled key is true or absent.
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
}
