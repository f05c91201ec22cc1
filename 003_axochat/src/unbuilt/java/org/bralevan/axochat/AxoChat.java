/*
 * Plugin entry point that builds the managers, services and integration bridges in onEnable, wires
 * event listeners and commands to them, and exposes them through getters so the rest of the plugin
 * can reach them from this single instance. Reloading is layered: refreshDependencyState
 * re-detects PlaceholderAPI and refreshes the bridges, refreshRuntimeServices runs that and then
 * reloads each service, and reloadPluginState disables modules, cancels tasks and rereads config
 * and language files before the same refresh. Commands go through Paper's BasicCommand API by
 * wrapping Bukkit-style executors in an adapter, so existing CommandExecutor and TabCompleter
 * classes work unchanged.
 */
package org.bralevan.axochat;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.Collections;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.command.ChannelBindingCommand;
import org.bralevan.axochat.command.ChannelCommand;
import org.bralevan.axochat.command.ClearChatCommand;
import org.bralevan.axochat.command.GamesCommand;
import org.bralevan.axochat.command.MainCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.diagnostic.PluginDiagnosticsReport;
import org.bralevan.axochat.diagnostic.PluginDiagnosticsService;
import org.bralevan.axochat.hook.DependencyManager;
import org.bralevan.axochat.hook.DiscordSrvBridge;
import org.bralevan.axochat.hook.EssentialsDiscordBridge;
import org.bralevan.axochat.hook.PlatformCompatibility;
import org.bralevan.axochat.lib.bukkit.Metrics;
import org.bralevan.axochat.listener.ChatPipelineListener;
import org.bralevan.axochat.listener.DependencyHooksListener;
import org.bralevan.axochat.listener.PlayerDataListener;
import org.bralevan.axochat.manager.ChatFormatManager;
import org.bralevan.axochat.manager.ChatManager;
import org.bralevan.axochat.manager.ConfigManager;
import org.bralevan.axochat.manager.LanguageManager;
import org.bralevan.axochat.manager.ModuleManager;
import org.bralevan.axochat.placeholder.AxoChatPlaceholderExpansion;
import org.bralevan.axochat.reaction.ChatMessageRegistry;
import org.bralevan.axochat.reaction.ReactionManager;
import org.bralevan.axochat.sentinel.SentinelService;
import org.bralevan.axochat.service.ChatBotResponseService;
import org.bralevan.axochat.service.ChatChannelService;
import org.bralevan.axochat.service.ChatFunctionService;
import org.bralevan.axochat.service.ChatInteractionService;
import org.bralevan.axochat.service.ChatLogService;
import org.bralevan.axochat.service.ChatPlaceholderService;
import org.bralevan.axochat.service.ChatRecallService;
import org.bralevan.axochat.service.ChatViewService;
import org.bralevan.axochat.service.EmojiManager;
import org.bralevan.axochat.service.HoverChatService;
import org.bralevan.axochat.service.SensitiveWordFilterService;
import org.bralevan.axochat.storage.PlayerDataStore;
import org.bralevan.axochat.utils.SchedulerAdapter;
import org.bralevan.axochat.utils.UpdateChecker;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class AxoChat extends JavaPlugin {

    /**
     * Compared against the server's enabled plugin names by isPluginEnabled, so it must match the
     * name that plugin registers under exactly.
     */
    private static final String PLACEHOLDER_API_PLUGIN_NAME = "PlaceholderAPI";
    /**
     * Passed unchanged to the Metrics constructor at the start of onEnable and used nowhere else
     * here.
     */
    private static final int BSTATS_PLUGIN_ID = 30664;
    /**
     * Key segment for the NamespacedKey built in onEnable; the full key is this plugin's namespace
     * plus this string, so changing it yields a different key from any made before.
     */
    private static final String REACTION_COOLDOWN_KEY = "reaction-cooldown";
    /**
     * Assigned at the top of onEnable; until then getInstance returns null.
     */
    private static AxoChat instance;

    /**
     * Shared parser created at class load, so it is usable without going through the plugin
     * instance.
     */
    public static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private ConfigManager configManager;
    private LanguageManager languageManager;
    private ChatManager chatManager;
    private ChatFormatManager chatFormatManager;
    private ModuleManager moduleManager;
    private SchedulerAdapter schedulerAdapter;
    private DependencyManager dependencyManager;
    private EssentialsDiscordBridge essentialsDiscordBridge;
    private DiscordSrvBridge discordSrvBridge;
    private PlatformCompatibility platformCompatibility;
    private PlayerDataStore playerDataStore;
    private ChatBotResponseService chatBotResponseService;
    private ChatChannelService chatChannelService;
    private ChatFunctionService chatFunctionService;
    private ChatInteractionService chatInteractionService;
    private ChatLogService chatLogService;
    private ChatPlaceholderService chatPlaceholderService;
    private ChatRecallService chatRecallService;
    private ChatViewService chatViewService;
    private EmojiManager emojiManager;
    private HoverChatService hoverChatService;
    private SensitiveWordFilterService sensitiveWordFilterService;
    private SentinelService sentinelService;
    private ChatMessageRegistry chatMessageRegistry;
    private ReactionManager reactionManager;
    /**
     * Stays null unless PlaceholderAPI is enabled; only registerPlaceholderExpansion and onDisable
     * create or drop it.
     */
    private AxoChatPlaceholderExpansion placeholderExpansion;
    private PluginDiagnosticsService diagnosticsService;
    private NamespacedKey reactionCooldownKey;
    /**
     * Last detected PlaceholderAPI state; comparing against it lets refreshDependencyState log
     * only when the dependency newly appears.
     */
    private boolean placeholderAPIEnabled = false;

    @Override
    public void onEnable() {
        // Set first so that any constructor below that calls getInstance sees this plugin rather
        // than null.
        instance = this;
        new Metrics(this, BSTATS_PLUGIN_ID);
        // Built before everything else; cancelLegacyTasks later asks it whether the server is
        // Folia.
        schedulerAdapter = new SchedulerAdapter(this);

        logStartupBanner(this.getPluginMeta().getVersion());

        // Configs and language files are loaded before any service is built and before
        // refreshRuntimeServices reloads those services, so those reloads run against loaded
        // settings.
        configManager = new ConfigManager(this);
        configManager.loadConfigs();

        languageManager = new LanguageManager(this);
        languageManager.load();

        platformCompatibility = new PlatformCompatibility(this);
        platformCompatibility.logDetectedRuntime();
        dependencyManager = new DependencyManager(this);
        essentialsDiscordBridge = new EssentialsDiscordBridge(this);
        discordSrvBridge = new DiscordSrvBridge(this);
        // The data store must exist before ChatManager, which receives it directly in its
        // constructor.
        playerDataStore = new PlayerDataStore(this);
        chatManager = new ChatManager(this, playerDataStore);
        chatFormatManager = new ChatFormatManager(this);
        chatBotResponseService = new ChatBotResponseService(this);
        chatChannelService = new ChatChannelService(this);
        chatFunctionService = new ChatFunctionService(this);
        chatInteractionService = new ChatInteractionService(this);
        chatLogService = new ChatLogService(this);
        chatPlaceholderService = new ChatPlaceholderService(this);
        chatRecallService = new ChatRecallService(this);
        chatViewService = new ChatViewService(this);
        emojiManager = new EmojiManager(this);
        hoverChatService = new HoverChatService(this);
        sensitiveWordFilterService = new SensitiveWordFilterService(this);
        sentinelService = new SentinelService(this);
        chatMessageRegistry = new ChatMessageRegistry(this);
        reactionManager = new ReactionManager(this);
        // Created once per enable from this plugin's namespace; getReactionCooldownKey hands out
        // this same object.
        reactionCooldownKey = new NamespacedKey(this, REACTION_COOLDOWN_KEY);
        moduleManager = new ModuleManager(this);
        diagnosticsService = new PluginDiagnosticsService(this);

        // Listeners are registered only after every field above is assigned, so a handler that
        // reads a getter does not get null for these services.
        getServer().getPluginManager().registerEvents(new DependencyHooksListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatPipelineListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDataListener(this), this);

        // The first refresh also registers the PlaceholderAPI expansion when that plugin is
        // enabled; online players are loaded afterwards, which covers players already connected
        // when the plugin enables.
        refreshRuntimeServices();
        playerDataStore.loadOnlinePlayers();

        // These calls use the overload below, which wraps each executor in BukkitCommandAdapter
        // before handing it to Paper.
        registerCommand("axochat", new MainCommand(this));
        registerCommand("clearchat", new ClearChatCommand(this));
        registerCommand("channel", new ChannelCommand(this));
        // Runs after refreshRuntimeServices, so the channel service has already been reloaded when
        // its command bindings are read.
        registerChannelBindingCommands();
        registerCommand("games", new GamesCommand(this));

        // Modules are initialized after the core commands, and registerCommands then lets them add
        // their own through registerCommand.
        moduleManager.initModules();
        moduleManager.registerCommands();
        // Same audit reloadPluginState runs, labelled "recarga" there instead of "inicio".
        diagnosticsService.runLifecycleAudit("inicio", true);

        // The outcome is handled in the callback given to UpdateChecker, so this call does not
        // itself decide what gets logged.
        checkForUpdates();

        logConsole("§a[AxoChat] §fEl plugin ha sido activado correctamente.");
    }

    @Override
    public void onDisable() {
        // Each step is null-checked because onDisable can run after an onEnable that stopped
        // partway, leaving later fields unset.
        if (reactionManager != null) {
            reactionManager.shutdown();
        }
        if (moduleManager != null) {
            moduleManager.disableAll();
        }
        // Selections are held statically, so they are not released together with this plugin
        // instance and are cleared explicitly here.
        ChannelCommand.clearSelections();

        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
            placeholderExpansion = null;
        }

        if (playerDataStore != null) {
            // Everything is saved before the store is closed; reversing these two calls would
            // attempt the save on a closed store.
            playerDataStore.saveAll();
            playerDataStore.close();
        }

        logConsole("§c[AxoChat] §fEl plugin ha sido desactivado.");
    }

    /**
     * Every service is null-checked so this can run from any point in the lifecycle. Dependency
     * state is refreshed first so the format cache is cleared and placeholder availability is
     * settled before services reload, and ChannelCommand is synchronized last, after the channel
     * service has reloaded.
     */
    public void refreshRuntimeServices() {
        refreshDependencyState();
        if (chatPlaceholderService != null) {
            chatPlaceholderService.reload();
        }
        if (chatFormatManager != null) {
            chatFormatManager.reload();
        }
        if (chatChannelService != null) {
            chatChannelService.reload();
        }
        if (emojiManager != null) {
            emojiManager.reload();
        }
        if (hoverChatService != null) {
            hoverChatService.reload();
        }
        if (sensitiveWordFilterService != null) {
            sensitiveWordFilterService.reload();
        }
        if (chatFunctionService != null) {
            chatFunctionService.reload();
        }
        if (sentinelService != null) {
            sentinelService.reload();
        }
        if (chatInteractionService != null) {
            chatInteractionService.reload();
        }
        if (reactionManager != null) {
            // Previous reaction work is shut down before reloading; on the first call from
            // onEnable this shuts down a freshly built manager.
            reactionManager.shutdown();
            reactionManager.reload();
        }
        if (chatMessageRegistry != null) {
            // Tracked chat messages are forgotten on every refresh, so anything recorded before a
            // reload is no longer in the registry.
            chatMessageRegistry.clear();
        }
        ChannelCommand.synchronizeConfiguration(this);
    }

    /**
     * Logs only on a transition from absent to present: with PlaceholderAPI enabled the first call
     * logs and later calls stay silent, and if it disappears the flag drops to false with no
     * message.
     */
    public void refreshDependencyState() {
        boolean placeholderDetected = getServer().getPluginManager().isPluginEnabled(PLACEHOLDER_API_PLUGIN_NAME);
        if (placeholderDetected && !placeholderAPIEnabled) {
            logConsole("§a[AxoChat] §fPlaceholderAPI encontrado y activado.");
        }
        placeholderAPIEnabled = placeholderDetected;
        if (dependencyManager != null) {
            dependencyManager.reload();
        }
        if (essentialsDiscordBridge != null) {
            essentialsDiscordBridge.reload();
        }
        if (discordSrvBridge != null) {
            discordSrvBridge.reload();
        }
        if (chatFormatManager != null) {
            chatFormatManager.clearCache();
        }
        // Called on every refresh; the method below keeps the expansion in step with
        // placeholderAPIEnabled.
        registerPlaceholderExpansion();
    }

    /**
     * Three cases: the dependency is absent, so any existing expansion is unregistered and
     * dropped; it is present and an expansion already exists, so nothing happens; or it is present
     * with none, so one is created and registered. Repeated refreshes therefore never register
     * twice.
     */
    private void registerPlaceholderExpansion() {
        if (!placeholderAPIEnabled) {
            if (placeholderExpansion != null) {
                placeholderExpansion.unregister();
                placeholderExpansion = null;
            }
            return;
        }

        if (placeholderExpansion != null) {
            return;
        }

        placeholderExpansion = new AxoChatPlaceholderExpansion(this);
        placeholderExpansion.register();
    }

    private void checkForUpdates() {
        String currentVersion = getPluginMeta().getVersion();
        new UpdateChecker(this).getVersion(latestVersion -> {
            // Any result that isNewerVersion does not report as newer, equal versions included,
            // falls through to the up-to-date message.
            if (UpdateChecker.isNewerVersion(latestVersion, currentVersion)) {
                getLogger().warning("Hay una nueva version disponible en Modrinth: " + latestVersion + " (actual: " + currentVersion + ").");
                getLogger().warning("Descarga: https://modrinth.com/plugin/axo-chat");
                return;
            }
            getLogger().info("Estas usando la ultima version de AxoChat (" + currentVersion + ").");
        });
    }

    /**
     * Returns null before the first onEnable.
     */
    public static AxoChat getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public ChatFormatManager getChatFormatManager() {
        return chatFormatManager;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public SchedulerAdapter getSchedulerAdapter() {
        return schedulerAdapter;
    }

    public DependencyManager getDependencyManager() {
        return dependencyManager;
    }

    public EssentialsDiscordBridge getEssentialsDiscordBridge() {
        return essentialsDiscordBridge;
    }

    public DiscordSrvBridge getDiscordSrvBridge() {
        return discordSrvBridge;
    }

    public PlatformCompatibility getPlatformCompatibility() {
        return platformCompatibility;
    }

    public PlayerDataStore getPlayerDataStore() {
        return playerDataStore;
    }

    public ChatPlaceholderService getChatPlaceholderService() {
        return chatPlaceholderService;
    }

    public ChatRecallService getChatRecallService() {
        return chatRecallService;
    }

    public ChatViewService getChatViewService() {
        return chatViewService;
    }

    public ChatBotResponseService getChatBotResponseService() {
        return chatBotResponseService;
    }

    public ChatChannelService getChatChannelService() {
        return chatChannelService;
    }

    public ChatFunctionService getChatFunctionService() {
        return chatFunctionService;
    }

    public ChatInteractionService getChatInteractionService() {
        return chatInteractionService;
    }

    public ChatLogService getChatLogService() {
        return chatLogService;
    }

    public EmojiManager getEmojiManager() {
        return emojiManager;
    }

    public HoverChatService getHoverChatService() {
        return hoverChatService;
    }

    public SensitiveWordFilterService getSensitiveWordFilterService() {
        return sensitiveWordFilterService;
    }

    public SentinelService getSentinelService() {
        return sentinelService;
    }

    public ChatMessageRegistry getChatMessageRegistry() {
        return chatMessageRegistry;
    }

    public ReactionManager getReactionManager() {
        return reactionManager;
    }

    public PluginDiagnosticsService getDiagnosticsService() {
        return diagnosticsService;
    }

    /**
     * Null whenever PlaceholderAPI was not enabled at the last dependency refresh.
     */
    public AxoChatPlaceholderExpansion getPlaceholderExpansion() {
        return placeholderExpansion;
    }

    public NamespacedKey getReactionCooldownKey() {
        return reactionCooldownKey;
    }

    public boolean isPlaceholderAPIEnabled() {
        return placeholderAPIEnabled;
    }

    /**
     * True as soon as any listed module is enabled, and false when moduleManager has not been
     * built yet. The strings must match the module names ModuleManager uses, and a module that
     * needs the synchronous pipeline has to be added to this list.
     */
    public boolean usesSynchronousChatPipeline() {
        if (moduleManager == null) {
            return false;
        }
        return moduleManager.isModuleEnabled("chat-format")
            || moduleManager.isModuleEnabled("mentions")
            || moduleManager.isModuleEnabled("placeholders")
            || moduleManager.isModuleEnabled("anti-spam")
            || moduleManager.isModuleEnabled("anti-unicode")
            || moduleManager.isModuleEnabled("anti-advertising")
            || moduleManager.isModuleEnabled("caps-filter")
            || moduleManager.isModuleEnabled("word-filter")
            || moduleManager.isModuleEnabled("player-mutes")
            || moduleManager.isModuleEnabled("mute-chat")
            || moduleManager.isModuleEnabled("advanced-channels")
            || moduleManager.isModuleEnabled("chat-functions")
            || moduleManager.isModuleEnabled("chat-colors")
            || moduleManager.isModuleEnabled("message-recall")
            || moduleManager.isModuleEnabled("client-guard")
            || moduleManager.isModuleEnabled("sentinel")
            || moduleManager.isModuleEnabled("chat-radius")
            || moduleManager.isModuleEnabled("per-world-chat")
            || moduleManager.isModuleEnabled("staff-chat")
            || moduleManager.isModuleEnabled("chatbot")
            || moduleManager.isModuleEnabled("logs")
            || moduleManager.isModuleEnabled("games")
            || moduleManager.isModuleEnabled("chat-reactions");
    }

    /**
     * Modules are disabled first and plugin tasks cancelled before config and language files are
     * reread, then services refresh against the new settings. Returns the audit report, or null if
     * the diagnostics service was never created.
     */
    public PluginDiagnosticsReport reloadPluginState() {
        if (moduleManager != null) {
            moduleManager.disableAll();
        }
        cancelLegacyTasks();
        if (configManager != null) {
            configManager.reloadConfigs();
        }
        if (languageManager != null) {
            languageManager.reload();
        }
        refreshRuntimeServices();
        return diagnosticsService != null ? diagnosticsService.runLifecycleAudit("recarga", true) : null;
    }

    /**
     * Public so modules can register commands through the same path. Aliases stay empty unless the
     * executor is a ModuleCommand whose own name equals this name ignoring case: a module command
     * named "msg" registered as "msg" brings its aliases, but registered as "tell" it gets none.
     */
    public void registerCommand(String name, CommandExecutor executor) {
        Collection<String> aliases = Collections.emptyList();
        // Module commands bring their own aliases when registered under their primary name
        if (executor instanceof ModuleCommand moduleCommand && moduleCommand.getName().equalsIgnoreCase(name)) {
            aliases = moduleCommand.getAliases();
        }
        // Paper's JavaPlugin overload taking a name, aliases and a BasicCommand; the adapter
        // carries the label passed to executors.
        super.registerCommand(name, aliases, new BukkitCommandAdapter(name, executor));
    }

    /**
     * Does nothing if the channel service is missing. Binding names with no matching channel are
     * skipped silently, so only names that resolve to a channel become commands.
     */
    private void registerChannelBindingCommands() {
        if (chatChannelService == null) {
            return;
        }
        for (String commandName : chatChannelService.startupCommandBindings()) {
            chatChannelService.channelForCommand(commandName)
                .ifPresent(channelName -> registerCommand(commandName, new ChannelBindingCommand(this, channelName)));
        }
    }

    // Folia has no global Bukkit scheduler, so only cancel tasks on other platforms
    private void cancelLegacyTasks() {
        // Cancels every Bukkit scheduler task owned by this plugin; a null adapter means nothing
        // is cancelled.
        if (schedulerAdapter != null && !schedulerAdapter.isFolia()) {
            getServer().getScheduler().cancelTasks(this);
        }
    }

    /**
     * Lines use § color codes and are sent through logConsole, while the version comes from the
     * plugin meta read in onEnable.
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
     * Messages go to the console sender as raw text, unlike checkForUpdates, which writes through
     * getLogger.
     */
    private void logConsole(String message) {
        getServer().getConsoleSender().sendMessage(message);
    }

    // Bridges a Bukkit CommandExecutor/TabCompleter to Paper's BasicCommand API
    private static final class BukkitCommandAdapter implements BasicCommand {

        private final String name;
        private final Command command;
        private final CommandExecutor executor;
        private final TabCompleter tabCompleter;

        private BukkitCommandAdapter(String name, CommandExecutor executor) {
            this.name = name;
            this.command = new DelegatingCommand(name);
            this.executor = executor;
            // Checked once at construction; executors that are not TabCompleters get no
            // suggestions.
            this.tabCompleter = executor instanceof TabCompleter completer ? completer : null;
        }

        @Override
        public void execute(CommandSourceStack commandSourceStack, String[] args) {
            // The boolean from onCommand is discarded because BasicCommand.execute returns
            // nothing, so a false result produces no usage text.
            executor.onCommand(commandSourceStack.getSender(), command, name, args);
        }

        @Override
        public Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
            // Both a missing completer and a null result from one become an empty list, so Paper
            // never receives null.
            if (tabCompleter == null) {
                return Collections.emptyList();
            }
            Collection<String> completions = tabCompleter.onTabComplete(commandSourceStack.getSender(), command, name, args);
            return completions != null ? completions : Collections.emptyList();
        }
    }

    // Placeholder Command instance handed to executors; execution goes through the adapter
    private static final class DelegatingCommand extends Command {

        /**
         * Only the name is set; no aliases, permission or usage are configured on this object.
         */
        private DelegatingCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            // Never invoked by the adapter, which calls the executor directly; it exists because
            // executors expect a Command argument.
            return false;
        }
    }
}
