/*
 * Creates each chat feature module once, keyed by its config name, and switches each one on or off
 * to match the plugin config, reporting the outcome as one status per module. initModules must run
 * first to fill the map. registerCommands and loadModules then walk the map in registration order.
 * loadModules can be called again after a config change to enable newly switched-on modules and
 * disable switched-off ones. A module's desired state comes from either a boolean or a nested
 * enabled flag under modules, with a built-in default per key when the config is silent;
 * disableAll shuts down every running module regardless of config.
 */
package org.bralevan.axochat.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.diagnostic.ModuleStatus;
import org.bralevan.axochat.games.GamesModule;
import org.bralevan.axochat.module.Module;
import org.bralevan.axochat.module.impl.AdvancedChannelsModule;
import org.bralevan.axochat.module.impl.AntiAdvertisingModule;
import org.bralevan.axochat.module.impl.AntiSpamModule;
import org.bralevan.axochat.module.impl.AntiUnicodeModule;
import org.bralevan.axochat.module.impl.AutoBroadcastModule;
import org.bralevan.axochat.module.impl.BlockedCommandsModule;
import org.bralevan.axochat.module.impl.BroadcastModule;
import org.bralevan.axochat.module.impl.CapsFilterModule;
import org.bralevan.axochat.module.impl.ChatBotModule;
import org.bralevan.axochat.module.impl.ChatBubblesModule;
import org.bralevan.axochat.module.impl.ChatColorsModule;
import org.bralevan.axochat.module.impl.ChatEmojisModule;
import org.bralevan.axochat.module.impl.ChatFormatModule;
import org.bralevan.axochat.module.impl.ChatFunctionsModule;
import org.bralevan.axochat.module.impl.ChatRadiusModule;
import org.bralevan.axochat.module.impl.ChatReactionsModule;
import org.bralevan.axochat.module.impl.ClientGuardModule;
import org.bralevan.axochat.module.impl.CommandControllerModule;
import org.bralevan.axochat.module.impl.CommandSpyModule;
import org.bralevan.axochat.module.impl.DeathMessagesModule;
import org.bralevan.axochat.module.impl.HoverMessagesModule;
import org.bralevan.axochat.module.impl.IgnoreModule;
import org.bralevan.axochat.module.impl.JoinsModule;
import org.bralevan.axochat.module.impl.LogsModule;
import org.bralevan.axochat.module.impl.MentionsModule;
import org.bralevan.axochat.module.impl.MessageRecallModule;
import org.bralevan.axochat.module.impl.MuteChatModule;
import org.bralevan.axochat.module.impl.PerWorldChatModule;
import org.bralevan.axochat.module.impl.PingModule;
import org.bralevan.axochat.module.impl.PlaceholdersModule;
import org.bralevan.axochat.module.impl.PlayerListModule;
import org.bralevan.axochat.module.impl.PlayerMutesModule;
import org.bralevan.axochat.module.impl.PrivateMessagesModule;
import org.bralevan.axochat.module.impl.RoleplayCommandsModule;
import org.bralevan.axochat.module.impl.RulesModule;
import org.bralevan.axochat.module.impl.SentinelModule;
import org.bralevan.axochat.module.impl.SpyModule;
import org.bralevan.axochat.module.impl.StaffChatModule;
import org.bralevan.axochat.module.impl.SurfaceFilterModule;
import org.bralevan.axochat.module.impl.WarningModule;
import org.bralevan.axochat.module.impl.WordFilterModule;
import org.bukkit.configuration.ConfigurationSection;

public class ModuleManager {

    /**
     * Consulted only when the config has no usable entry for a key; a name missing here counts as
     * false. Every key registered in initModules has an entry, and since lookups are by key, the
     * unspecified iteration order of Map.ofEntries does not matter.
     */
    private static final Map<String, Boolean> DEFAULT_MODULE_STATES = Map.ofEntries(
            Map.entry("chat-format", true),
            Map.entry("advanced-channels", true),
            Map.entry("chat-functions", true),
            Map.entry("chat-colors", true),
            Map.entry("message-recall", true),
            Map.entry("chat-emojis", true),
            Map.entry("chat-reactions", true),
            Map.entry("private-messages", true),
            Map.entry("ignore", true),
            Map.entry("spy", true),
            Map.entry("mentions", false),
            Map.entry("chat-bubbles", false),
            Map.entry("auto-broadcast", true),
            Map.entry("death-messages", true),
            Map.entry("roleplay-commands", true),
            Map.entry("staff-chat", true),
            Map.entry("hover-messages", true),
            Map.entry("placeholders", true),
            Map.entry("anti-advertising", true),
            Map.entry("caps-filter", true),
            Map.entry("word-filter", true),
            Map.entry("chatbot", true),
            Map.entry("joins", true),
            Map.entry("games", false),
            Map.entry("anti-spam", false),
            Map.entry("anti-unicode", true),
            Map.entry("blocked-commands", true),
            Map.entry("command-controller", true),
            Map.entry("client-guard", true),
            Map.entry("sentinel", true),
            Map.entry("surface-filter", true),
            Map.entry("broadcast", true),
            Map.entry("warning", true),
            Map.entry("chat-radius", false),
            Map.entry("per-world-chat", false),
            Map.entry("player-mutes", true),
            Map.entry("mute-chat", true),
            Map.entry("command-spy", false),
            Map.entry("logs", false),
            Map.entry("player-list", true),
            Map.entry("rules", false),
            Map.entry("ping-command", false)
    );

    private final AxoChat plugin;
    /**
     * The LinkedHashMap keeps the initModules order, so commands are registered, modules are
     * loaded and statuses are listed in that order.
     */
    private final Map<String, Module> modules = new LinkedHashMap<>();

    public ModuleManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * The empty check makes a second call keep the existing instances instead of constructing new
     * ones; constructing a module here does not enable it.
     */
    public void initModules() {
        if (!modules.isEmpty()) {
            return;
        }

        registerModule("chat-format", new ChatFormatModule(plugin));
        registerModule("advanced-channels", new AdvancedChannelsModule(plugin));
        registerModule("chat-functions", new ChatFunctionsModule(plugin));
        registerModule("chat-colors", new ChatColorsModule(plugin));
        registerModule("message-recall", new MessageRecallModule(plugin));
        registerModule("chat-emojis", new ChatEmojisModule(plugin));
        registerModule("chat-reactions", new ChatReactionsModule(plugin));
        registerModule("private-messages", new PrivateMessagesModule(plugin));
        registerModule("ignore", new IgnoreModule(plugin));
        registerModule("spy", new SpyModule(plugin));
        registerModule("mentions", new MentionsModule(plugin));
        registerModule("chat-bubbles", new ChatBubblesModule(plugin));
        registerModule("auto-broadcast", new AutoBroadcastModule(plugin));
        registerModule("death-messages", new DeathMessagesModule(plugin));
        registerModule("joins", new JoinsModule(plugin));
        registerModule("roleplay-commands", new RoleplayCommandsModule(plugin));
        registerModule("staff-chat", new StaffChatModule(plugin));
        registerModule("hover-messages", new HoverMessagesModule(plugin));
        registerModule("placeholders", new PlaceholdersModule(plugin));
        registerModule("anti-advertising", new AntiAdvertisingModule(plugin));
        registerModule("caps-filter", new CapsFilterModule(plugin));
        registerModule("word-filter", new WordFilterModule(plugin));
        registerModule("chatbot", new ChatBotModule(plugin));
        registerModule("games", new GamesModule(plugin));
        registerModule("anti-spam", new AntiSpamModule(plugin));
        registerModule("anti-unicode", new AntiUnicodeModule(plugin));
        registerModule("blocked-commands", new BlockedCommandsModule(plugin));
        registerModule("command-controller", new CommandControllerModule(plugin));
        registerModule("client-guard", new ClientGuardModule(plugin));
        registerModule("sentinel", new SentinelModule(plugin));
        registerModule("surface-filter", new SurfaceFilterModule(plugin));
        registerModule("broadcast", new BroadcastModule(plugin));
        registerModule("warning", new WarningModule(plugin));
        registerModule("chat-radius", new ChatRadiusModule(plugin));
        registerModule("per-world-chat", new PerWorldChatModule(plugin));
        registerModule("player-mutes", new PlayerMutesModule(plugin));
        registerModule("mute-chat", new MuteChatModule(plugin));
        registerModule("command-spy", new CommandSpyModule(plugin));
        registerModule("logs", new LogsModule(plugin));
        registerModule("player-list", new PlayerListModule(plugin));
        registerModule("rules", new RulesModule(plugin));
        registerModule("ping-command", new PingModule(plugin));
    }

    private void registerModule(String name, Module module) {
        // Registering the same name twice replaces the earlier module.
        modules.put(name, module);
    }

    /**
     * Runs for every registered module, whether or not it is enabled in config. An exception is
     * logged and the loop moves on, so one failing module does not block the others' commands.
     */
    public void registerCommands() {
        for (Map.Entry<String, Module> entry : modules.entrySet()) {
            try {
                entry.getValue().registerCommands();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Error al registrar comandos del modulo '" + entry.getKey() + "'", e);
            }
        }
    }

    /**
     * Produces one status per registered module. A module that is on in config passes the
     * dependency check and then has enable() called only if it is not already enabled, so a repeat
     * call on reload does not enable it twice. A module that is off in config is disabled only if
     * it is currently enabled.
     */
    public List<ModuleStatus> loadModules() {
        Logger logger = plugin.getLogger();
        List<ModuleStatus> statuses = new ArrayList<>();

        for (Map.Entry<String, Module> entry : modules.entrySet()) {
            String configKey = entry.getKey();
            Module module = entry.getValue();
            boolean shouldEnable = isModuleEnabledInConfig(configKey);
            ModuleStatus status = new ModuleStatus(configKey);
            status.setConfiguredEnabled(shouldEnable);

            if (shouldEnable) {
                // A missing hard dependency forces disable() even on a module that was never
                // enabled, so a module left running from an earlier load is shut down when its
                // dependency is switched off.
                String dependencyIssue = resolveHardDependencyIssue(configKey);
                if (dependencyIssue != null) {
                    safelyDisableModule(module, logger, configKey);
                    status.markDisabled(dependencyIssue);
                    statuses.add(status);
                    continue;
                }

                if (!module.isEnabled()) {
                    // Time is measured in nanoseconds around enable() and reported in whole
                    // milliseconds; for example, 2,750,000 ns gives 2 ms because the division
                    // truncates.
                    long start = System.nanoTime();
                    try {
                        module.enable();
                        // The flag is set only after enable() returns, so a throw never leaves it
                        // true.
                        module.setEnabled(true);
                    } catch (Exception e) {
                        // disable() is called to undo whatever enable() managed before it threw,
                        // and the error status replaces the active one.
                        safelyDisableModule(module, logger, configKey);
                        module.setEnabled(false);
                        plugin.getLogger().log(Level.SEVERE, "Error al activar el módulo: " + configKey, e);
                        status.markError("Error de carga: " + compact(e));
                        statuses.add(status);
                        continue;
                    }
                    status.markActive((System.nanoTime() - start) / 1_000_000L);
                } else {
                    // A module already running from an earlier call is reported as active with 0
                    // ms.
                    status.markActive(0L);
                }
            } else {
                // If disable() throws, setEnabled(false) is skipped and the status records an
                // error instead of "Deshabilitado en config".
                if (module.isEnabled()) {
                    try {
                        module.disable();
                        module.setEnabled(false);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Error al desactivar el módulo: " + configKey, e);
                        status.markError("Error al desactivar: " + compact(e));
                        statuses.add(status);
                        continue;
                    }
                }
                status.markDisabled("Deshabilitado en config");
            }
            statuses.add(status);
        }
        return statuses;
    }

    /**
     * Unlike loadModules, the finally block clears the flag even when disable() throws, so each
     * module that was enabled ends up marked disabled and failures are only logged.
     */
    public void disableAll() {
        for (Module module : modules.values()) {
            if (module.isEnabled()) {
                try {
                    module.disable();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Error al desactivar un módulo", e);
                } finally {
                    module.setEnabled(false);
                }
            }
        }
    }

    public boolean isModuleEnabled(String name) {
        // Reflects the runtime flag, not the config; an unknown name gives false.
        Module module = modules.get(name);
        return module != null && module.isEnabled();
    }

    public Module getModule(String name) {
        // Returns null for a name that was never registered.
        return modules.get(name);
    }

    public boolean isModuleConfiguredEnabled(String name) {
        // Reads the current config, so the answer can differ from isModuleEnabled until
        // loadModules runs again.
        return isModuleEnabledInConfig(name);
    }

    public boolean getModuleDefaultState(String name) {
        return DEFAULT_MODULE_STATES.getOrDefault(name, false);
    }

    // Accepts both "modules.<key>: bool" and "modules.<key>.enabled: bool"
    private boolean isModuleEnabledInConfig(String configKey) {
        // The built-in default is used when the config manager, the config or the modules section
        // is missing. A nested section wins over a flat value: modules.games with enabled: true
        // gives true, a nested section without enabled gives the default, and a flat value that is
        // not a boolean also gives the default, false for games.
        boolean fallback = getModuleDefaultState(configKey);
        if (plugin.getConfigManager() == null || plugin.getConfigManager().getConfig() == null) {
            return fallback;
        }
        ConfigurationSection modulesSection = plugin.getConfigManager().getConfig().getConfigurationSection("modules");
        if (modulesSection == null) {
            return fallback;
        }
        if (modulesSection.isConfigurationSection(configKey)) {
            ConfigurationSection nestedSection = modulesSection.getConfigurationSection(configKey);
            return nestedSection != null ? nestedSection.getBoolean("enabled", fallback) : fallback;
        }
        return modulesSection.getBoolean(configKey, fallback);
    }

    /**
     * Only spy has a hard dependency, and it is blocked when private-messages is off in config.
     * The check reads config rather than runtime state, so a private-messages module that failed
     * to enable does not block spy.
     */
    private String resolveHardDependencyIssue(String configKey) {
        if (configKey.equals("spy") && !isModuleEnabledInConfig("private-messages")) {
            return "Dependencia faltante: private-messages";
        }
        return null;
    }

    /**
     * Used both to roll back a failed enable and to stop a module with a missing dependency; a
     * throw from disable() is logged as a warning, and the flag is still cleared in finally.
     */
    private void safelyDisableModule(Module module, Logger logger, String configKey) {
        try {
            module.disable();
        } catch (Exception disableException) {
            logger.log(Level.WARNING, "No se pudo revertir el módulo '" + configKey + "' tras un fallo", disableException);
        } finally {
            module.setEnabled(false);
        }
    }

    /**
     * Builds short error text for a status; for example, an IllegalStateException with message "no
     * config" gives "IllegalStateException: no config", while a null or blank message gives just
     * the class name.
     */
    private String compact(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank()
                ? throwable.getClass().getSimpleName()
                : throwable.getClass().getSimpleName() + ": " + message;
    }
}
