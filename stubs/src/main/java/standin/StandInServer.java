// Stand-in server (stubs/): does the host's part for one plug-in jar, not a Minecraft server. It
// reads plugin.yml, creates the main class, gives it a data folder, dispatches events, runs the
// scheduler, keeps the command map and the online players, and prints what each receives.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.UnsafeValues;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    /** Sounds: a few vanilla keys, those AxoChat's files name. An enum-style name finds nothing. */
    private static final Map<NamespacedKey, Sound> SOUNDS = new LinkedHashMap<>();
    static {
        for (String name : List.of("entity.experience_orb.pickup", "entity.player.levelup", "entity.villager.no", "entity.cat.ambient")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            SOUNDS.put(key, () -> key);
        }
    }
    private final File root;
    private final File pluginsFolder;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInCommandMap commandMap = new StandInCommandMap(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager(this);
    private final StandInMessenger messenger = new StandInMessenger(this);
    private final StandInConsole console = new StandInConsole(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> knownPlayers = new LinkedHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();
    private volatile BiConsumer<String, byte[]> proxy;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.pluginsFolder = new File(root, "plugins");
        this.out = out;
        Bukkit.setServer(this);
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                if (record.getParameters() != null) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                print("log " + record.getLevel() + " " + record.getLoggerName(), message);
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override public void flush() { out.flush(); }
            @Override public void close() { }
        });
        ConfigurationSerialization.registerClass(StandInItemMeta.class, "ItemMeta");
        world("world");
        try {
            // bStats stays off in every stand-in server folder: nothing leaves the machine.
            File bStats = new File(pluginsFolder, "bStats/config.yml");
            Files.createDirectories(bStats.getParentFile().toPath());
            if (!bStats.exists()) {
                Files.writeString(bStats.toPath(), "enabled: false\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot prepare " + pluginsFolder, e);
        }
    }

    /** Reads plugin.yml through the loader, creates the main class and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No plugin.yml in the plug-in");
            }
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            permissionDefaults.putAll(description.getPermissionDefaults());
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            return addPlugin(plugin, description, loader);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
    }

    /** Whether a holder who has a node unset holds it: the default plugin.yml declares, as Paper applies it, else operators only. */
    boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node.toLowerCase(Locale.ROOT), "op")) {
            case "true" -> true;
            case "false" -> false;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> !op;
            default -> op;
        };
    }

    /** Loads one of the stand-in plug-ins of standin.plugins by name (PlaceholderAPI, Vault, LuckPerms). */
    public JavaPlugin loadStandInPlugin(String name) {
        Plugin loaded = pluginManager.getPlugin(name);
        if (loaded != null) {
            pluginManager.enablePlugin(loaded);
            return (JavaPlugin) loaded;
        }
        for (String className : List.of("PlaceholderApiPlugin", "VaultPlugin", "LuckPermsPlugin")) {
            try {
                Class<?> type = Class.forName("standin.plugins." + className);
                if (type.getField("NAME").get(null).toString().equalsIgnoreCase(name)) {
                    JavaPlugin plugin = (JavaPlugin) type.getDeclaredConstructor().newInstance();
                    String yml = "name: " + type.getField("NAME").get(null) + "\nmain: " + type.getName() + "\nversion: stand-in\n";
                    return addPlugin(plugin, new PluginDescriptionFile(new StringReader(yml)), type.getClassLoader());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot load stand-in plug-in " + name, e);
            }
        }
        throw new IllegalArgumentException("No stand-in plug-in named " + name);
    }

    private JavaPlugin addPlugin(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader) {
        File dataFolder = new File(pluginsFolder, description.getName());
        plugin.init(this, description, dataFolder, loader);
        pluginManager.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Disables every plug-in, last loaded first, and stops the scheduler. */
    public void stop() {
        pluginManager.disableAll();
        scheduler.shutdown();
    }

    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name, key -> new StandInWorld(this, key));
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name, world("world"));
        StandInPlayer known = knownPlayers.get(player.getUniqueId());
        player.setPlayedBefore(known != null);
        players.put(name.toLowerCase(Locale.ROOT), player);
        knownPlayers.put(player.getUniqueId(), player);
        // Only the join event fires, while a real server fires the pre-login and login events
        // first.
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        pluginManager.callEvent(event);
        broadcastComponent(event.joinMessage());
        return player;
    }

    public void quit(StandInPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        pluginManager.callEvent(event);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        player.setOnline(false);
        broadcastComponent(event.quitMessage());
    }

    /** A player's chat line: the chat events as Paper fires them, then the vanilla broadcast. */
    public void chat(StandInPlayer player, String message) {
        Set<Player> recipients = new LinkedHashSet<>(players.values());
        // Both chat events run on the calling thread, here the main one, though they are marked
        // asynchronous, while Paper fires them off the main thread.
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, message, recipients);
        pluginManager.callEvent(legacy);
        Set<Audience> viewers = new LinkedHashSet<>(legacy.getRecipients());
        viewers.add(console);
        AsyncChatEvent paper = new AsyncChatEvent(true, player, viewers, Component.text(legacy.getMessage()));
        paper.setCancelled(legacy.isCancelled());
        pluginManager.callEvent(paper);
        if (paper.isCancelled()) {
            return;
        }
        // The line comes from the legacy event's format and recipients, so changes a listener
        // makes to the Paper event's message, renderer or viewers are not used, while Paper
        // renders through the Paper event.
        String line = String.format(legacy.getFormat(), player.getDisplayName(), legacy.getMessage());
        for (Player recipient : legacy.getRecipients()) {
            recipient.sendMessage(line);
        }
        console.sendMessage(line);
    }

    /** A player typing a command: the preprocess event, then the command map. */
    public boolean playerCommand(StandInPlayer player, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + commandLine);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return true;
        }
        return dispatchCommand(player, event.getMessage().substring(1));
    }

    public void die(StandInPlayer player, StandInPlayer killer) {
        player.setKiller(killer);
        String text = killer == null ? player.getName() + " died" : player.getName() + " was slain by " + killer.getName();
        // No drops and no dropped experience are passed, and health is not set to zero, unlike a
        // real death.
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(), 0, Component.text(text));
        pluginManager.callEvent(event);
        player.addDeath();
        if (killer != null) {
            killer.addKill();
        }
        broadcastComponent(event.deathMessage());
    }

    void broadcastComponent(Component message) {
        if (message == null) {
            return;
        }
        for (Player player : players.values()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Prints what a receiver got, as one plain-text line naming it. */
    void print(String receiver, Component message) {
        String text = PlainTextComponentSerializer.plainText().serialize(message);
        synchronized (out) {
            for (String line : text.split("\n", -1)) {
                out.println("[" + receiver + "] " + line);
            }
        }
    }

    void print(String receiver, String legacyText) {
        print(receiver, LegacyComponentSerializer.legacySection().deserialize(legacyText == null ? "null" : legacyText));
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs the given number of ticks on the calling (main) thread. */
    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Waits for the running async tasks, then runs ticks until no sync task is due next tick. */
    public void settle() {
        for (int i = 0; i < 40; i++) {
            scheduler.awaitAsync();
            if (!scheduler.hasDueTask()) {
                return;
            }
            tick();
        }
    }

    public StandInPlayer player(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public StandInConsole console() {
        return console;
    }

    public File getRoot() {
        return root;
    }

    StandInServicesManager servicesManager() {
        return servicesManager;
    }

    Logger getLogger(Plugin plugin) {
        return plugin == null ? Logger.getLogger("StandIn") : plugin.getLogger();
    }

    /** Links this server to a proxy: plugin messages players send go to it. */
    public void setProxy(BiConsumer<String, byte[]> proxy) {
        this.proxy = proxy;
    }

    void sendPluginMessage(StandInPlayer player, String channel, byte[] message) {
        BiConsumer<String, byte[]> link = proxy;
        // The message is dropped with a warning, where Bukkit throws ChannelNotRegisteredException
        // for an outgoing channel the plug-in has not registered.
        if (!messenger.isOutgoing(channel) || link == null) {
            getLogger(null).warning("Plugin message on " + channel + " from " + player.getName() + " dropped: no proxy");
            return;
        }
        link.accept(channel, message);
    }

    /** A plugin message from the proxy, handed to the incoming listeners through the first online player. */
    public void receivePluginMessage(String channel, byte[] message) {
        Player carrier = players.values().stream().findFirst().orElse(null);
        if (carrier != null) {
            messenger.deliver(channel, carrier, message);
        }
    }

    /**
     * One console line, as typed at the stand-in server's console (see the README): "/cmd" runs a
     * command as the console; the other words act for a player.
     */
    public void handle(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return;
        }
        List<String> words = words(line);
        String word = words.remove(0).toLowerCase(Locale.ROOT);
        try {
            if (word.equals("join")) {
                join(words.get(0));
                return;
            }
            if (word.equals("plugin")) {
                if (words.get(0).equalsIgnoreCase("enable")) {
                    try {
                        loadStandInPlugin(words.get(1));
                    } catch (IllegalArgumentException e) {
                        print("console", e.getMessage());
                    }
                } else {
                    Plugin plugin = pluginManager.getPlugin(words.get(1));
                    if (plugin != null) {
                        pluginManager.disablePlugin(plugin);
                    }
                }
                return;
            }
            if (word.equals("wait")) {
                runTicks(Integer.parseInt(words.get(0)));
                return;
            }
            StandInPlayer player = player(words.get(0));
            if (player == null) {
                print("console", "No player online named " + words.get(0));
                return;
            }
            String rest = String.join(" ", words.subList(1, words.size()));
            switch (word) {
                case "quit" -> quit(player);
                case "chat" -> chat(player, rest);
                case "cmd" -> playerCommand(player, rest.startsWith("/") ? rest.substring(1) : rest);
                case "perm" -> player.setPermission(words.get(1), words.size() < 3 || Boolean.parseBoolean(words.get(2)));
                case "op" -> player.setOp(true);
                case "world" -> player.setLocation(new Location(world(words.get(1)), 0.5, 64.0, 0.5));
                case "move" -> player.setLocation(new Location(player.getWorld(), Double.parseDouble(words.get(1)), Double.parseDouble(words.get(2)), Double.parseDouble(words.get(3))));
                case "die" -> die(player, words.size() > 1 ? player(words.get(1)) : null);
                case "give" -> giveItem(player, words.get(1), words.size() > 2 ? Integer.parseInt(words.get(2)) : 1);
                case "click" -> player.click(Integer.parseInt(words.get(1)));
                default -> print("console", "Unknown console word: " + word);
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            print("console", "Missing or bad argument in: " + line);
        }
    }

    private void giveItem(StandInPlayer player, String material, int amount) {
        org.bukkit.inventory.ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < 36; slot++) {
            if (contents[slot] == null) {
                player.getInventory().setItem(slot, new org.bukkit.inventory.ItemStack(org.bukkit.Material.valueOf(material.toUpperCase(Locale.ROOT)), amount));
                return;
            }
        }
    }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public int getMaxPlayers() { return 20; }
    /**
     * After an exact match, the first online player in join order whose name starts with the text
     * wins, while Bukkit picks the prefix match whose name is closest in length.
     */
    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String prefix = name.toLowerCase(Locale.ROOT);
        return players.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).findFirst().orElse(null);
    }
    @Override public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }
    @Override public Player getPlayerExact(String name) { return name == null ? null : player(name); }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer known = knownPlayers.get(id);
        // An unknown id gives a new player named by the id's text that reports online, while
        // Bukkit gives an offline player whose name is null when the server has never seen it.
        return known != null ? known : new StandInPlayer(this, id.toString(), world("world"), id);
    }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) { return commandMap.dispatch(sender, commandLine); }
    /**
     * The size is not checked, while Bukkit throws IllegalArgumentException for a chest size that
     * is not a multiple of 9 or is above 54.
     */
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) { return new StandInInventory(owner, size, title); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }
    @Override public AsyncScheduler getAsyncScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ServicesManager getServicesManager() { return servicesManager; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public Messenger getMessenger() { return messenger; }
    /**
     * The material is ignored, so every material, air included, gets a fresh item meta, where
     * Bukkit gives null for air and a meta class matching the material.
     */
    @Override public ItemFactory getItemFactory() { return material -> new StandInItemMeta(); }
    @SuppressWarnings("unchecked")
    @Override public <T extends Keyed> Registry<T> getRegistry(Class<T> type) {
        // Only Sound has entries, so every other type gives an empty registry whose get returns
        // null, where Paper's registries hold all vanilla entries.
        Map<NamespacedKey, T> entries = type == Sound.class ? (Map<NamespacedKey, T>) (Map<NamespacedKey, ?>) SOUNDS : Map.of();
        return new Registry<>() {
            @Override public T get(NamespacedKey key) { return entries.get(key); }
            @Override public Iterator<T> iterator() { return entries.values().iterator(); }
        };
    }
    @Override public UnsafeValues getUnsafe() { return () -> 3955; }

    static List<String> words(String line) {
        return new ArrayList<>(Arrays.asList(line.trim().split("\\s+")));
    }
}
