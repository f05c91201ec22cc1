/*
 * Main plugin class that builds every manager and service in a fixed order, wires them to the
 * server and exposes them to the rest of the plugin through getters and a static instance. The
 * server's enable and disable calls go to the bootstrap class, which calls back into enableRuntime
 * and disableRuntime. Configuration changes flow through reloadPluginState, which disables
 * modules, reloads files and then re-runs refreshRuntimeServices. That method in turn runs
 * refreshDependencyState, which keeps the PlaceholderAPI expansion registered exactly while
 * PlaceholderAPI is enabled. Commands are put straight into the server CommandMap, found by
 * reflection, under the "axochat" prefix.
 */
package org.bralevan.axochat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.bootstrap.AxoChatBootstrap;
import org.bralevan.axochat.command.AxoViewCommand;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.command.ClearChatCommand;
import org.bralevan.axochat.command.GamesCommand;
import org.bralevan.axochat.command.MainCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.diagnostic.PluginDiagnosticsReport;
import org.bralevan.axochat.diagnostic.PluginDiagnosticsService;
import org.bralevan.axochat.feature.chat.pipeline.ChatPipelineService;
import org.bralevan.axochat.feature.chat.pipeline.MessageSanitizerProcessor;
import org.bralevan.axochat.hook.DependencyManager;
import org.bstats.bukkit.Metrics;
import org.bralevan.axochat.listener.ChatPipelineListener;
import org.bralevan.axochat.listener.DependencyHooksListener;
import org.bralevan.axochat.manager.ChatFormatManager;
import org.bralevan.axochat.manager.ChatManager;
import org.bralevan.axochat.manager.ConfigManager;
import org.bralevan.axochat.manager.LanguageManager;
import org.bralevan.axochat.manager.ModuleManager;
import org.bralevan.axochat.network.NetworkManager;
import org.bralevan.axochat.placeholder.AxoChatPlaceholderExpansion;
import org.bralevan.axochat.reaction.ChatMessageRegistry;
import org.bralevan.axochat.reaction.ReactionManager;
import org.bralevan.axochat.service.AntiAdvertisingService;
import org.bralevan.axochat.service.ChatBotResponseService;
import org.bralevan.axochat.service.ChatLogService;
import org.bralevan.axochat.service.ChatPlaceholderService;
import org.bralevan.axochat.service.EmojiManager;
import org.bralevan.axochat.service.HoverChatService;
import org.bralevan.axochat.utils.SchedulerAdapter;
import org.bralevan.axochat.utils.UpdateChecker;
import org.bralevan.axochat.views.AxoViewListener;
import org.bralevan.axochat.views.ViewManager;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class AxoChat extends JavaPlugin {
    private static final String PLACEHOLDER_API_PLUGIN_NAME = "PlaceholderAPI";
    private static final int BSTATS_PLUGIN_ID = 30664;
    /**
     * Key name for reactionCooldownKey; combined with the plugin's namespace, so it cannot collide
     * with keys of other plugins.
     */
    private static final String REACTION_COOLDOWN_KEY = "reaction-cooldown";

    /**
     * Set at the start of enableRuntime and never cleared here, so getInstance returns null only
     * before the first enable.
     */
    private static AxoChat instance;
    public static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private ConfigManager configManager;
    private LanguageManager languageManager;
    private ChatManager chatManager;
    private ChatFormatManager chatFormatManager;
    private ModuleManager moduleManager;
    private SchedulerAdapter schedulerAdapter;
    private DependencyManager dependencyManager;
    private ChatBotResponseService chatBotResponseService;
    private ChatLogService chatLogService;
    private ChatPlaceholderService chatPlaceholderService;
    private AntiAdvertisingService antiAdvertisingService;
    private EmojiManager emojiManager;
    private HoverChatService hoverChatService;
    private ChatMessageRegistry chatMessageRegistry;
    private ReactionManager reactionManager;
    private AxoChatPlaceholderExpansion placeholderExpansion;
    private PluginDiagnosticsService diagnosticsService;
    private ViewManager viewManager;
    private ChatPipelineService chatPipelineService;
    private NetworkManager networkManager;

    private NamespacedKey reactionCooldownKey;
    /**
     * Holds the PlaceholderAPI state from the last refreshDependencyState call; comparing against
     * it is what limits the "found" log line to the moment the plugin goes from absent to present.
     */
    private boolean placeholderAPIEnabled = false;

    @Override
    public void onEnable() {
        AxoChatBootstrap.enable(this);
    }

    public void enableRuntime() {
        // Assigned first so that any constructor below that calls getInstance already gets this
        // object.
        instance = this;
        new Metrics(this, BSTATS_PLUGIN_ID);
        this.schedulerAdapter = new SchedulerAdapter(this);

        // The pipeline and its sanitizer stage exist before any config is loaded; later modules
        // can add processors to the same service.
        this.chatPipelineService = new ChatPipelineService();
        this.chatPipelineService.register(new MessageSanitizerProcessor(this));

        logStartupBanner(getDescription().getVersion());

        // Configs and language files are loaded before the managers are built, so a manager that
        // reads settings in its constructor sees loaded values.
        this.configManager = new ConfigManager(this);
        this.configManager.loadConfigs();

        this.languageManager = new LanguageManager(this);
        this.languageManager.load();

        this.dependencyManager = new DependencyManager(this);
        this.chatManager = new ChatManager(this);
        this.chatFormatManager = new ChatFormatManager(this);
        this.chatBotResponseService = new ChatBotResponseService(this);
        this.chatLogService = new ChatLogService(this);
        this.chatPlaceholderService = new ChatPlaceholderService(this);
        this.antiAdvertisingService = new AntiAdvertisingService(this);
        this.emojiManager = new EmojiManager(this);
        this.hoverChatService = new HoverChatService(this);
        this.chatMessageRegistry = new ChatMessageRegistry(this);
        this.reactionManager = new ReactionManager(this);
        this.reactionCooldownKey = new NamespacedKey(this, REACTION_COOLDOWN_KEY);
        this.viewManager = new ViewManager(this);
        this.networkManager = new NetworkManager(this);
        // The network manager is initialised right after construction, unlike the other services,
        // which get their reload through refreshRuntimeServices below.
        this.networkManager.init();
        this.moduleManager = new ModuleManager(this);
        this.diagnosticsService = new PluginDiagnosticsService(this);

        // Listeners are registered before refreshRuntimeServices, so they are already in place
        // when dependency hooks and the placeholder expansion are set up.
        getServer().getPluginManager().registerEvents(new DependencyHooksListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatPipelineListener(this), this);
        getServer().getPluginManager().registerEvents(new AxoViewListener(this), this);

        // Every service field is non-null at this point, so this first refresh reloads all of
        // them, not only the ones present.
        refreshRuntimeServices();

        registerCommand("axochat", new MainCommand(this));
        registerCommand("clearchat", new ClearChatCommand(this));
        registerCommand("channel", new ChannelCommand(this));
        registerCommand("games", new GamesCommand(this));
        registerCommand("axoview", new AxoViewCommand(this));

        // Built-in commands are registered before modules start, and modules register their own
        // commands afterwards, through registerCommand.
        this.moduleManager.initModules();
        this.moduleManager.registerCommands();
        // Audit label "inicio" marks the startup run; reloadPluginState uses "recarga" for the
        // same audit.
        this.diagnosticsService.runLifecycleAudit("inicio", true);

        checkForUpdates();
        logConsole("§a[AxoChat] §fEl plugin ha sido activado correctamente.");
    }

    @Override
    public void onDisable() {
        AxoChatBootstrap.disable(this);
    }

    /**
     * Each field is null-checked, so this can run even when enableRuntime stopped before building
     * a manager. The network is shut down first, then reactions and modules, then the static
     * channel selections are cleared and the expansion is unregistered.
     */
    public void disableRuntime() {
        if (this.networkManager != null) {
            this.networkManager.shutdown();
        }
        if (this.reactionManager != null) {
            this.reactionManager.shutdown();
        }
        if (this.moduleManager != null) {
            this.moduleManager.disableAll();
        }
        ChannelCommand.clearSelections();
        if (this.placeholderExpansion != null) {
            this.placeholderExpansion.unregister();
            // Clearing the field lets a later enable register a fresh expansion instead of
            // returning early in registerPlaceholderExpansion.
            this.placeholderExpansion = null;
        }
        logConsole("§c[AxoChat] §fEl plugin ha sido desactivado.");
    }

    /**
     * Null checks let this run at any phase; it reloads each service from current config.
     * Dependencies are refreshed first, so the format cache is already cleared when the format
     * manager reloads.
     */
    public void refreshRuntimeServices() {
        refreshDependencyState();
        if (this.chatPlaceholderService != null) {
            this.chatPlaceholderService.reload();
        }
        if (this.antiAdvertisingService != null) {
            this.antiAdvertisingService.reload();
        }
        if (this.chatFormatManager != null) {
            this.chatFormatManager.reload();
        }
        if (this.emojiManager != null) {
            this.emojiManager.reload();
        }
        if (this.hoverChatService != null) {
            this.hoverChatService.reload();
        }
        if (this.reactionManager != null) {
            // The reaction manager is shut down before it reloads, so the reload starts from the
            // state disableRuntime leaves it in.
            this.reactionManager.shutdown();
            this.reactionManager.reload();
        }
        if (this.chatMessageRegistry != null) {
            // Every refresh forgets the tracked chat messages.
            this.chatMessageRegistry.clear();
        }
        // Static channel state held by ChannelCommand is resynced with the reloaded configuration.
        ChannelCommand.synchronizeConfiguration(this);
    }

    public void refreshDependencyState() {
        boolean placeholderDetected = getServer().getPluginManager().isPluginEnabled(PLACEHOLDER_API_PLUGIN_NAME);
        if (placeholderDetected && !this.placeholderAPIEnabled) {
            logConsole("§a[AxoChat] §fPlaceholderAPI encontrado y activado.");
        }

        // Stored after the comparison above, so a later refresh with PlaceholderAPI still enabled
        // logs nothing.
        this.placeholderAPIEnabled = placeholderDetected;
        if (this.dependencyManager != null) {
            this.dependencyManager.reload();
        }
        if (this.chatFormatManager != null) {
            // Cached formats may have been built with or without placeholder support, so they are
            // dropped whenever dependency state is re-read.
            this.chatFormatManager.clearCache();
        }

        registerPlaceholderExpansion();
    }

    /**
     * Idempotent. If PlaceholderAPI is off, it unregisters and drops any existing expansion. If
     * PlaceholderAPI is on and an expansion exists, it does nothing. Only when PlaceholderAPI is
     * on and none exists does it create and register one.
     */
    private void registerPlaceholderExpansion() {
        if (!this.placeholderAPIEnabled) {
            if (this.placeholderExpansion != null) {
                this.placeholderExpansion.unregister();
                this.placeholderExpansion = null;
            }
            return;
        }

        if (this.placeholderExpansion != null) {
            return;
        }

        this.placeholderExpansion = new AxoChatPlaceholderExpansion(this);
        this.placeholderExpansion.register();
    }

    private void checkForUpdates() {
        String currentVersion = getDescription().getVersion();
        // The lambda receives the latest published version; when isNewerVersion is false (equal,
        // or an older remote version), only an info line is logged.
        new UpdateChecker(this).getVersion(latestVersion -> {
            if (UpdateChecker.isNewerVersion(latestVersion, currentVersion)) {
                getLogger().warning("Hay una nueva version disponible en Modrinth: " + latestVersion + " (actual: " + currentVersion + ").");
                getLogger().warning("Descarga: https://modrinth.com/plugin/axo-chat");
            } else {
                getLogger().info("Estas usando la ultima version de AxoChat (" + currentVersion + ").");
            }
        });
    }

    public static AxoChat getInstance() { return instance; }
    public ConfigManager getConfigManager() { return configManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public ChatManager getChatManager() { return chatManager; }
    public ChatFormatManager getChatFormatManager() { return chatFormatManager; }
    public ModuleManager getModuleManager() { return moduleManager; }
    public SchedulerAdapter getSchedulerAdapter() { return schedulerAdapter; }
    public DependencyManager getDependencyManager() { return dependencyManager; }
    public ChatPlaceholderService getChatPlaceholderService() { return chatPlaceholderService; }
    public ChatBotResponseService getChatBotResponseService() { return chatBotResponseService; }
    public ChatLogService getChatLogService() { return chatLogService; }
    public AntiAdvertisingService getAntiAdvertisingService() { return antiAdvertisingService; }
    public EmojiManager getEmojiManager() { return emojiManager; }
    public HoverChatService getHoverChatService() { return hoverChatService; }
    public ChatMessageRegistry getChatMessageRegistry() { return chatMessageRegistry; }
    public ReactionManager getReactionManager() { return reactionManager; }
    public ViewManager getViewManager() { return viewManager; }
    public ChatPipelineService getChatPipelineService() { return chatPipelineService; }
    public NetworkManager getNetworkManager() { return networkManager; }
    public PluginDiagnosticsService getDiagnosticsService() { return diagnosticsService; }
    public AxoChatPlaceholderExpansion getPlaceholderExpansion() { return placeholderExpansion; }
    public NamespacedKey getReactionCooldownKey() { return reactionCooldownKey; }
    public boolean isPlaceholderAPIEnabled() { return placeholderAPIEnabled; }
    /**
     * Returns true when at least one of the listed modules is enabled, and false before the module
     * manager exists. For example, with only "logs" enabled the result is true.
     */
    public boolean usesSynchronousChatPipeline() {
        if (this.moduleManager == null) {
            return false;
        }
        return this.moduleManager.isModuleEnabled("chat-format")
                || this.moduleManager.isModuleEnabled("mentions")
                || this.moduleManager.isModuleEnabled("placeholders")
                || this.moduleManager.isModuleEnabled("chat-functions")
                || this.moduleManager.isModuleEnabled("anti-spam")
                || this.moduleManager.isModuleEnabled("anti-unicode")
                || this.moduleManager.isModuleEnabled("anti-advertising")
                || this.moduleManager.isModuleEnabled("caps-filter")
                || this.moduleManager.isModuleEnabled("word-filter")
                || this.moduleManager.isModuleEnabled("mute-chat")
                || this.moduleManager.isModuleEnabled("chat-radius")
                || this.moduleManager.isModuleEnabled("per-world-chat")
                || this.moduleManager.isModuleEnabled("staff-chat")
                || this.moduleManager.isModuleEnabled("chatbot")
                || this.moduleManager.isModuleEnabled("logs")
                || this.moduleManager.isModuleEnabled("games")
                || this.moduleManager.isModuleEnabled("chat-reactions");
    }
    /**
     * Modules are disabled first, then scheduler tasks are cancelled, config and language are
     * reloaded, and services are refreshed. Returns the "recarga" audit report, or null when the
     * diagnostics service was never built.
     */
    public PluginDiagnosticsReport reloadPluginState() {
        if (this.moduleManager != null) {
            this.moduleManager.disableAll();
        }
        cancelLegacyTasks();
        if (this.configManager != null) {
            this.configManager.reloadConfigs();
        }
        if (this.languageManager != null) {
            this.languageManager.reload();
        }
        refreshRuntimeServices();
        return this.diagnosticsService != null
                ? this.diagnosticsService.runLifecycleAudit("recarga", true)
                : null;
    }

    public void registerCommand(String name, CommandExecutor executor) {
        Collection<String> aliases = Collections.emptyList();
        // Aliases are taken only from a ModuleCommand registered under its own name
        // (case-insensitive); any other executor, or a ModuleCommand under a different label, is
        // registered without aliases.
        if (executor instanceof ModuleCommand moduleCommand && moduleCommand.getName().equalsIgnoreCase(name)) {
            aliases = moduleCommand.getAliases();
        }
        registerInBukkitCommandMap(name, aliases, executor);
    }

    /**
     * Takes a command registered through registerCommand under its own name back out of the
     * CommandMap: every label (name, aliases and their "axochat:" forms) that points at it.
     */
    public void unregisterModuleCommand(ModuleCommand moduleCommand) {
        CommandMap commandMap = getCommandMapSafe();
        // The prefixed label is looked up because register("axochat", ...) always adds it for this
        // plugin, while the bare name may belong to another plugin's command.
        Command command = commandMap != null ? commandMap.getCommand("axochat:" + moduleCommand.getName()) : null;
        if (command == null) {
            return;
        }
        // Removing through the values view drops every key that maps to this exact instance,
        // including aliases; the identity check leaves other commands with the same name alone.
        commandMap.getKnownCommands().values().removeIf(known -> known == command);
        // Clears the command's own registered state after its labels are gone from the map.
        command.unregister(commandMap);
    }

    /**
     * Wraps the executor in a Command subclass so the executor does not need to appear in
     * plugin.yml. It then registers that command under the "axochat" fallback prefix.
     */
    private void registerInBukkitCommandMap(String name, Collection<String> aliases, CommandExecutor executor) {
        try {
            Command bukkitCommand = new Command(name) {
                @Override
                public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                    // Passes the wrapper itself as the Command, so executors see the registered
                    // name and aliases.
                    return executor.onCommand(sender, this, commandLabel, args);
                }

                @Override
                public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                    if (executor instanceof TabCompleter) {
                        TabCompleter completer = (TabCompleter) executor;
                        List<String> list = completer.onTabComplete(sender, this, alias, args);
                        // A null completion list is turned into an empty list, so the server never
                        // receives null.
                        return list != null ? list : Collections.emptyList();
                    }
                    return Collections.emptyList();
                }
            };
            bukkitCommand.setDescription("AxoChat command " + name);
            if (aliases != null && !aliases.isEmpty()) {
                bukkitCommand.setAliases(new ArrayList<>(aliases));
            }

            CommandMap commandMap = getCommandMapSafe();
            if (commandMap != null) {
                // When no CommandMap can be found, the command is silently not registered;
                // getCommandMapSafe has already logged the failure.
                commandMap.register("axochat", bukkitCommand);
            }
        } catch (Throwable t) {
            getLogger().warning("No se pudo registrar el comando '" + name + "' en el CommandMap: " + t.getMessage());
        }
    }


    // Tries the server's getCommandMap() accessor first, then falls back to its commandMap field.
    private CommandMap getCommandMapSafe() {
        try {
            Method method = getServer().getClass().getMethod("getCommandMap");
            return (CommandMap) method.invoke(getServer());
        } catch (Throwable t1) {
            try {
                Field field = getServer().getClass().getDeclaredField("commandMap");
                field.setAccessible(true);
                return (CommandMap) field.get(getServer());
            } catch (Throwable t2) {
                // Both lookups failed; callers treat the null as "no map" and skip their work.
                getLogger().severe("No se pudo obtener el CommandMap: " + t2.getMessage());
                return null;
            }
        }
    }

    /**
     * Cancels every task this plugin owns on the Bukkit scheduler, but only when the scheduler
     * adapter does not report a Folia server.
     */
    private void cancelLegacyTasks() {
        if (this.schedulerAdapter != null && !this.schedulerAdapter.isFolia()) {
            getServer().getScheduler().cancelTasks(this);
        }
    }
    /**
     * Writes fixed banner lines, then the plugin version, with blank lines around the version
     * line.
     */
    private void logStartupBanner(String version) {
        logConsole("§b    _____                 _________ .__            __   ");
        logConsole("§b  /  _  \\ ___  _______   \\_   ___ \\|  |__ _____ _/  |_ ");
        logConsole("§b /  /_\\  \\\\  \\/  /  _ \\  /    \\  \\/|  |  \\\\__  \\\\   __\\");
        logConsole("§b/    |    \\>    <  <_> ) \\     \\___|   Y  \\/ __ \\|  |  ");
        logConsole("§b\\____|__  /__/\\_ \\____/   \\______  /___|  (____  /__|  ");
        logConsole("§b        \\/      \\/               \\/     \\/     \\/       ");
        logConsole(" ");
        logConsole("§a[AxoChat] §fVersion §e" + version + " §fha sido cargada correctamente.");
        logConsole(" ");
    }

    /**
     * Sends through the console sender instead of the logger, so the § colour codes in these
     * messages are rendered.
     */
    private void logConsole(String message) { getServer().getConsoleSender().sendMessage(message); }
}
