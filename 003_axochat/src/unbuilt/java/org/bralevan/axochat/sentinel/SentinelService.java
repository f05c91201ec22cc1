/*
 * Screens player chat, text typed into other surfaces and commands against rules read from the
 * sentinel configuration, then reports each hit to the player, staff, spies, a Discord webhook and
 * warning-based punishments. reload() compiles regexes and lookup sets into volatile immutable
 * fields that the process methods read, so it has to run before any rule can apply. processChat
 * runs a fixed chain where the early checks can only block and the later stages may rewrite the
 * text, while processSurface and processCommand reuse the same blacklist matching. Every hit goes
 * through block or recordSignal, which raises the per-player warning count and fans out
 * notifications. Per-player state (cooldown stamps, recent messages, join positions, warnings)
 * lives in concurrent maps keyed by UUID and is fed by the recordJoin, recordMove, recordTeleport
 * and recordQuit hooks.
 */
package org.bralevan.axochat.sentinel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.storage.PlayerData;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public final class SentinelService {

    /**
     * Flattens parsed MiniMessage components into plain text for the webhook payload.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    /**
     * Tokens for autocorrect are runs of Unicode letters, digits, underscores and apostrophes, so
     * "don't" is looked up as one token; spaces and punctuation between tokens are never touched.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\b[\\p{L}\\p{N}_']+\\b", Pattern.UNICODE_CHARACTER_CLASS);

    private final AxoChat plugin;
    /**
     * Shared by every webhook post; the 5-second limit covers connecting only, and each request
     * adds its own 8-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Epoch-millisecond stamp of each player's last chat message that passed the cooldown; refused
     * attempts do not update it.
     */
    private final ConcurrentMap<UUID, Long> lastChatUse = new ConcurrentHashMap<>();
    /**
     * Same as lastChatUse, for commands whose root is not in the cooldown-ignored list.
     */
    private final ConcurrentMap<UUID, Long> lastCommandUse = new ConcurrentHashMap<>();
    /**
     * Normalized text of each player's recent accepted messages, oldest first, capped at
     * similarity.compare-last-messages.
     */
    private final ConcurrentMap<UUID, Deque<String>> recentMessages = new ConcurrentHashMap<>();
    /**
     * Per player, warning key (see warningModuleKey) to the count since the last punishment;
     * recordQuit leaves it in place, so counts carry over to the next session while this service
     * lives.
     */
    private final ConcurrentMap<UUID, Map<String, Integer>> warnings = new ConcurrentHashMap<>();
    /**
     * Position captured at join, compared with later positions for the no-move-chat lock.
     */
    private final ConcurrentMap<UUID, Location> joinLocations = new ConcurrentHashMap<>();
    /**
     * Players who left the join spot, changed world or teleported; an entry stays until the next
     * join or quit.
     */
    private final Set<UUID> movedSinceJoin = ConcurrentHashMap.newKeySet();

    /**
     * The compiled caches below are replaced as whole immutable collections by reload(), so a
     * reader holding one reference sees either the old set or the new one, never a half-built
     * list.
     */
    private volatile List<FilterRule> blacklistRules = List.of();
    private volatile List<Pattern> whitelistRules = List.of();
    private volatile List<FloodRule> floodRules = List.of();
    private volatile List<CommandRule> commandRules = List.of();
    private volatile Set<String> commandCooldownIgnoredRoots = Set.of();
    private volatile Set<String> syntaxAllowedRoots = Set.of();
    private volatile Set<String> blockedCommandRoots = Set.of();
    private volatile Set<String> payloadFilterRoots = Set.of();
    /**
     * Command root to the token position where payload filtering starts, each value at least 1.
     */
    private volatile Map<String, Integer> payloadStartIndexes = Map.of();
    private volatile Set<String> socialSpyIgnoredRoots = Set.of();
    /**
     * Parsed "root:target:message" entries used to pull the text out of private-message commands
     * for social spy.
     */
    private volatile List<PrivateMessagePattern> privateMessagePatterns = List.of();
    private volatile List<String> compileErrors = List.of();
    private volatile Map<String, String> corrections = Map.of();
    /**
     * Null when the path is unset or its regex fails to compile; the allowed-characters check then
     * lets every message through.
     */
    private volatile Pattern allowedCharactersPattern;
    private volatile Pattern disallowedCharactersPattern;

    public SentinelService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds every compiled cache from the current configuration. Errors from blacklist,
     * whitelist, flood, command rules and private-message patterns are collected into
     * compileErrors; character-pattern errors are only logged by compileOptional and are not
     * counted. notifyCompileErrors reads the field, so it has to run after the assignment.
     */
    public void reload() {
        List<String> errors = new ArrayList<>();
        compileFilters(errors);
        compileFloodRules(errors);
        compileCommandRules(errors);
        loadCommandCaches();
        loadSocialSpyCaches(errors);
        this.compileErrors = List.copyOf(errors);

        // The console warning only gives the count; the full messages are kept in compileErrors
        // for a status command to list.
        if (!errors.isEmpty() && config().getBoolean("filter-compile.notify-console", true)) {
            plugin.getLogger().warning("[AxoChat Sentinel] Hay " + errors.size() + " error(es) en filtros. Usa /centinela status.");
        }

        compileCharacterRules();
        loadCorrections();
        notifyCompileErrors();
    }

    /**
     * All three must hold: a module manager exists, it reports the "sentinel" module on, and the
     * sentinel config's top-level enabled flag (default true) is set.
     */
    public boolean isActive() {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().isModuleEnabled("sentinel")
                && config().getBoolean("enabled", true);
    }

    /**
     * Hard checks (length, movement lock, cooldown) come first and can only block; allowed
     * characters, capitals, flood and blacklist may each rewrite the text the next stage sees;
     * similarity and autocorrect run last. When allowed, the returned message is the text to
     * broadcast. Only messages that reach the end, or pass under the global bypass, are remembered
     * for later similarity checks.
     */
    public ChatResult processChat(Player player, String originalMessage) {
        if (!isActive()) {
            return ChatResult.allowed(originalMessage);
        }

        // A null message is treated as empty so the length and regex calls below have a string to
        // work on.
        String message = originalMessage == null ? "" : originalMessage;
        // The global bypass skips every check but still adds the message to similarity history.
        if (hasBypass(player, "global")) {
            rememberAcceptedMessage(player, message);
            return ChatResult.allowed(message);
        }

        // Length counts UTF-16 chars of the raw text; with the default 256, a 257-char message is
        // blocked with detail "length:257".
        if (moduleEnabled("client-guard", true)
                && !hasBypass(player, "client-guard")
                && message.length() > intValue("client-guard.component-max-length", 256)) {
            return block(player, "client-guard", message, null, "length:" + message.length(),
                    string("client-guard.too-long-message", string("messages.too-long", "<red>Tu mensaje es demasiado largo.</red>")));
        }

        // Off by default; a player who has not moved no-move-chat.distance blocks from the join
        // spot, changed world or teleported cannot chat.
        if (moduleEnabled("no-move-chat", false)
                && !hasBypass(player, "no-move-chat")
                && !hasMovedSinceJoin(player)) {
            return block(player, "no-move-chat", message, null, "join-lock",
                    string("messages.no-move-chat", "<red>Muevete un poco antes de escribir en el chat.</red>"));
        }

        // passesCooldown both checks and, on success, stamps the current time, so it stays the
        // last condition: with the module off or a bypass held, the && chain never reaches it and
        // the stamp is left alone.
        if (moduleEnabled("cooldown", true)
                && !hasBypass(player, "cooldown")
                && !passesCooldown(lastChatUse, player.getUniqueId(), doubleValue("cooldown.chat-delay-seconds", 1.5D))) {
            return block(player, "cooldown", message, null, "chat-delay",
                    string("messages.cooldown", "<red>Espera antes de volver a escribir.</red>"));
        }

        // From here each stage hands its possibly rewritten text to the next, and a block reports
        // the text as it stood at that stage.
        var characterResult = applyAllowedCharacters(player, message);
        if (!characterResult.allowed()) {
            return block(player, "allowed-characters", message, null, characterResult.detail(),
                    string("messages.allowed-characters", "<red>Tu mensaje contiene caracteres no permitidos.</red>"));
        }
        message = characterResult.message();

        var capsResult = applyCapitalization(player, message);
        if (!capsResult.allowed()) {
            return block(player, "capitalization", message, null, capsResult.detail(),
                    string("messages.capitalization", "<red>Tu mensaje tiene demasiadas mayusculas.</red>"));
        }
        message = capsResult.message();

        var floodResult = applyFlood(player, message);
        if (!floodResult.allowed()) {
            return block(player, "flood", message, null, floodResult.detail(),
                    string("messages.flood", "<red>Tu mensaje parece flood.</red>"));
        }
        message = floodResult.message();

        FilterMatch blacklistMatch = findBlacklistMatch(message, "chat");
        if (blacklistMatch != null && !hasBypass(player, "blacklist")) {
            // The action comes from the matched category's action key, then
            // filters.blacklist.action, then "replace"; only "block" and "cancel" stop the
            // message, any other value censors it.
            String action = categoryString(blacklistMatch.category(), "action", string("filters.blacklist.action", "replace"))
                    .toLowerCase(Locale.ROOT);
            if (action.equals("block") || action.equals("cancel")) {
                return block(player, "blacklist/" + blacklistMatch.category(), message, blacklistMatch.source(),
                        blacklistMatch.matched(),
                        string("messages.blacklist", "<red>Tu mensaje contiene texto bloqueado.</red>"));
            }
            // Censoring replaces every hit of every rule in the matched category, not only the
            // first match; the signal carries the original text so staff see what was typed.
            message = censor(message, blacklistMatch);
            recordSignal(player, "blacklist/" + blacklistMatch.category(), originalMessage, blacklistMatch.source(),
                    blacklistMatch.matched(), false);
        }

        // Similarity compares the censored text, after normalization, with the player's recent
        // accepted messages.
        SimilarityResult similarityResult = checkSimilarity(player, message);
        if (!similarityResult.allowed()) {
            return block(player, "similarity", message, null, similarityResult.detail(),
                    string("messages.similarity", "<red>No repitas mensajes tan parecidos.</red>"));
        }

        // Autocorrect runs after every check, so its corrections never affect blocking or
        // similarity.
        message = applyCorrections(player, message);
        rememberAcceptedMessage(player, message);
        return ChatResult.allowed(message);
    }

    /**
     * Filters text from a named surface with the blacklist only; flood, capitals, cooldown and
     * similarity do not apply. A muted player is refused outright when that surface's
     * block-when-muted flag is on. When allowed, the result carries the censored text.
     */
    public SurfaceResult processSurface(Player player, String input, String surface) {
        if (!isActive() || !moduleEnabled("surface-filter", true)) {
            return SurfaceResult.allowed(input);
        }
        if (player == null || hasBypass(player, "surface-filter")) {
            return SurfaceResult.allowed(input);
        }
        // Two toggles apply: this one and filters.surfaces.<surface> inside findBlacklistMatch;
        // either one set to false lets the text through unfiltered.
        if (!config().getBoolean("surface-filter.surfaces." + surface, true)) {
            return SurfaceResult.allowed(input);
        }
        // The mute check runs before blacklist matching, so a muted player is refused even for
        // harmless text.
        if (plugin.getChatManager().isPlayerMuted(player.getUniqueId())
                && config().getBoolean("surface-filter.block-when-muted." + surface, true)
                && !hasBypass(player, "mutes")) {
            send(player, string("messages.surface-muted", "<red>No puedes editar texto mientras estas silenciado.</red>"));
            return SurfaceResult.blocked(input);
        }

        String message = input == null ? "" : input;
        FilterMatch match = findBlacklistMatch(message, surface);
        if (match == null) {
            return SurfaceResult.allowed(message);
        }

        String action = categoryString(match.category(), "action", string("filters.blacklist.action", "replace"))
                .toLowerCase(Locale.ROOT);
        if (action.equals("block") || action.equals("cancel")) {
            block(player, "blacklist/" + match.category(), message, match.source(), match.matched(),
                    string("messages.blacklist", "<red>Ese texto contiene contenido bloqueado.</red>"));
            return SurfaceResult.blocked(message);
        }

        String filtered = censor(message, match);
        recordSignal(player, "blacklist/" + match.category(), message, match.source(), match.matched(), false);
        return SurfaceResult.allowed(filtered);
    }

    /**
     * Checks run in order: cooldown, namespaced syntax, blocked roots, payload blacklist, then
     * regex command rules. Only the payload step can change the line, so callers should run the
     * returned commandLine. Roots are the lowercase first token without a leading slash: "/MSG bob
     * hi" has root "msg".
     */
    public CommandResult processCommand(Player player, String commandLine) {
        if (!isActive() || player == null || commandLine == null || commandLine.isBlank()) {
            return CommandResult.passed(commandLine);
        }
        if (hasBypass(player, "global")) {
            return CommandResult.passed(commandLine);
        }

        String root = commandRoot(commandLine);
        // Roots in commands.ignored-sensitive-roots neither wait for nor reset the command
        // cooldown.
        if (!commandCooldownIgnoredRoots.contains(root)
                && moduleEnabled("command-cooldown", true)
                && !hasBypass(player, "command-cooldown")
                && !passesCooldown(lastCommandUse, player.getUniqueId(), doubleValue("commands.cooldown-seconds", 1.0D))) {
            block(player, "command-cooldown", commandLine, null, root,
                    string("messages.command-cooldown", "<red>Espera antes de usar otro comando.</red>"));
            return CommandResult.blocked(commandLine);
        }

        // A colon in the root marks a namespaced form such as "name:cmd"; these are refused unless
        // listed in syntax.allowed-namespaced-commands, which is normalized the same way.
        if (moduleEnabled("syntax", true)
                && !hasBypass(player, "syntax")
                && root.contains(":")
                && !syntaxAllowedRoots.contains(root)) {
            block(player, "syntax", commandLine, null, root,
                    string("messages.syntax", "<red>Ese comando no esta disponible.</red>"));
            return CommandResult.blocked(commandLine);
        }

        if (moduleEnabled("blocked-commands", true)
                && !hasBypass(player, "blocked-commands")
                && blockedCommandRoots.contains(root)) {
            block(player, "blocked-commands", commandLine, null, root,
                    string("messages.blocked-command", "<red>Ese comando esta bloqueado.</red>"));
            return CommandResult.blocked(commandLine);
        }

        // The payload step can block, or return a line whose argument part is censored, which the
        // command rules then see.
        var payloadResult = processCommandPayload(player, commandLine, root);
        if (!payloadResult.allowed()) {
            return payloadResult;
        }
        commandLine = payloadResult.commandLine();

        // Command rules send their own message and run their own console actions inside
        // applyCommandRules, so only the verdict is used here.
        if (moduleEnabled("command-rules", true)) {
            var ruleResult = applyCommandRules(player, commandLine);
            if (!ruleResult.allowed()) {
                return CommandResult.blocked(commandLine);
            }
        }

        return CommandResult.passed(commandLine);
    }

    /**
     * Restarts the no-move-chat lock for a new session by storing the join position and clearing
     * any earlier moved flag.
     */
    public void recordJoin(Player player) {
        if (player == null) {
            return;
        }
        // The clone keeps the stored point fixed even if that Location object is changed later.
        joinLocations.put(player.getUniqueId(), player.getLocation().clone());
        movedSinceJoin.remove(player.getUniqueId());
    }

    /**
     * Drops per-session state; warning counts are kept.
     */
    public void recordQuit(Player player) {
        if (player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        joinLocations.remove(uuid);
        movedSinceJoin.remove(uuid);
        lastChatUse.remove(uuid);
        lastCommandUse.remove(uuid);
        recentMessages.remove(uuid);
    }

    public void recordMove(Player player, Location to) {
        // Once a player counts as moved, further move events return early without any distance
        // math.
        if (player == null || to == null || movedSinceJoin.contains(player.getUniqueId())) {
            return;
        }

        Location joinLocation = joinLocations.get(player.getUniqueId());
        // Missing join data or a different world counts as moved straight away.
        if (joinLocation == null || joinLocation.getWorld() == null || !joinLocation.getWorld().equals(to.getWorld())) {
            movedSinceJoin.add(player.getUniqueId());
            return;
        }

        // Distances are compared squared: with the default 1.5 the test is distanceSquared >=
        // 2.25, which avoids a square root for every move event.
        double required = doubleValue("no-move-chat.distance", 1.5D);
        if (joinLocation.distanceSquared(to) >= required * required) {
            movedSinceJoin.add(player.getUniqueId());
        }
    }

    /**
     * Any teleport unlocks chat when teleport-counts-as-move is on, whatever the distance.
     */
    public void recordTeleport(Player player) {
        if (player != null && config().getBoolean("no-move-chat.teleport-counts-as-move", true)) {
            movedSinceJoin.add(player.getUniqueId());
        }
    }

    /**
     * Flips the stored notify flag that notifyStaff checks, saves the player's data at once and
     * returns the new state.
     */
    public boolean toggleNotify(Player player) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        boolean state = data.toggleSentinelNotify();
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return state;
    }

    /**
     * Same load, flip and save steps for the moderation spy flag that notifySpy checks.
     */
    public boolean toggleModerationSpy(Player player) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        boolean state = data.toggleSentinelSpy();
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return state;
    }

    /**
     * Same steps for the per-player autocorrect flag that applyCorrections checks.
     */
    public boolean toggleAutocorrect(Player player) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        boolean state = data.toggleAutocorrectEnabled();
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return state;
    }

    public boolean setAutocorrect(Player player, boolean enabled) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        data.autocorrectEnabled(enabled);
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return enabled;
    }

    /**
     * Module ids are lowercased with underscores turned into hyphens, and a blank id falls back to
     * "messages". The module's default-enabled value is passed both when reading and writing, and
     * the new state is returned.
     */
    public boolean toggleSocialSpy(Player player, String moduleId) {
        String normalized = normalizeKey(moduleId);
        if (normalized.isBlank()) {
            normalized = "messages";
        }
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        boolean defaultEnabled = socialSpyDefault(normalized);
        boolean current = data.isSocialSpyModuleEnabled(normalized, defaultEnabled);
        data.setSocialSpyModule(normalized, !current, defaultEnabled);
        plugin.getPlayerDataStore().save(player.getUniqueId());
        return !current;
    }

    /**
     * Applies one state to every module from socialSpyModules, passing each module's own default.
     */
    public void setAllSocialSpy(Player player, boolean enabled) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        for (String moduleId : socialSpyModules()) {
            data.setSocialSpyModule(moduleId, enabled, socialSpyDefault(moduleId));
        }
        plugin.getPlayerDataStore().save(player.getUniqueId());
    }

    public void resetSocialSpy(Player player) {
        plugin.getPlayerDataStore().get(player.getUniqueId()).resetSocialSpyModules();
        plugin.getPlayerDataStore().save(player.getUniqueId());
    }

    /**
     * The first line is the header, then one ON/OFF line per module in socialSpyModules order;
     * lines are MiniMessage strings for the caller to parse.
     */
    public List<String> socialSpyStatus(Player player) {
        List<String> lines = new ArrayList<>();
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        lines.add(string("messages.social-spy-status-header", "<gold>SocialSpy:</gold>"));
        for (String moduleId : socialSpyModules()) {
            boolean enabled = data.isSocialSpyModuleEnabled(moduleId, socialSpyDefault(moduleId));
            lines.add((enabled ? "<green>ON</green>" : "<red>OFF</red>") + " <gray>" + moduleId + "</gray>");
        }
        return lines;
    }

    public List<String> socialSpyModuleIds() {
        return socialSpyModules();
    }

    /**
     * A command matching a private-message pattern is shown under the "messages" module as "target
     * -> text"; any other command goes out whole under "commands" unless capture-all is off. Roots
     * in social-spy.ignored-sensitive-roots are never forwarded, and cancelled commands only when
     * include-cancelled is set.
     */
    public void handleSocialSpyCommand(Player actor, String commandLine, boolean cancelled) {
        if (!isActive() || !moduleEnabled("social-spy", true) || actor == null) {
            return;
        }
        if (hasBypass(actor, "social-spy")) {
            return;
        }
        if (!config().getBoolean("social-spy.include-cancelled", false) && cancelled) {
            return;
        }

        String root = commandRoot(commandLine);
        if (socialSpyIgnoredRoots.contains(root)) {
            return;
        }

        String content = privateCommandPayload(commandLine);
        if (content == null) {
            if (!config().getBoolean("social-spy.modules.commands.capture-all", true)) {
                return;
            }
            sendSocialSpy(actor, "commands", commandLine, cancelled);
            return;
        }
        sendSocialSpy(actor, "messages", content, cancelled);
    }

    /**
     * Same gating as handleSocialSpyCommand for text from other surfaces; moduleId names the spy
     * module the text is filed under.
     */
    public void handleSocialSpySurface(Player actor, String moduleId, String content, boolean cancelled) {
        if (!isActive() || !moduleEnabled("social-spy", true) || actor == null) {
            return;
        }
        if (hasBypass(actor, "social-spy")) {
            return;
        }
        if (!config().getBoolean("social-spy.include-cancelled", false) && cancelled) {
            return;
        }
        sendSocialSpy(actor, moduleId, content, cancelled);
    }

    /**
     * Builds a 9-slot menu: slots 0-4 hold the first five modules (lime dye when on, gray when
     * off), slot 5 stays empty, and slots 6, 7 and 8 enable all, reset and disable all.
     * handleSocialSpyMenuClick relies on this exact layout.
     */
    public void openSocialSpyMenu(Player player) {
        SocialSpyHolder holder = new SocialSpyHolder(player.getUniqueId());
        Inventory inventory = plugin.getServer().createInventory(holder, 9, MessageParser.parse(plugin, player,
                string("social-spy.menu.title", "<gold>SocialSpy</gold>")));
        // The holder can only receive the inventory after createInventory has made it, so attach
        // follows right away.
        holder.attach(inventory);

        List<String> modules = socialSpyModules();
        for (int index = 0; index < Math.min(modules.size(), 5); index++) {
            String moduleId = modules.get(index);
            inventory.setItem(index, socialSpyItem(player, moduleId));
        }

        inventory.setItem(6, menuButton(Material.LIME_DYE, string("social-spy.menu.enable-all", "<green>Activar todo</green>")));
        inventory.setItem(7, menuButton(Material.GRAY_DYE, string("social-spy.menu.reset", "<yellow>Restaurar defaults</yellow>")));
        inventory.setItem(8, menuButton(Material.RED_DYE, string("social-spy.menu.disable-all", "<red>Desactivar todo</red>")));
        player.openInventory(inventory);
    }

    /**
     * Maps a clicked slot back to the layout from openSocialSpyMenu and reopens the menu after
     * each change so the dyes show the new states; slot 5, empty module slots and slots outside
     * 0-8 do nothing.
     */
    public void handleSocialSpyMenuClick(Player player, int slot) {
        if (slot >= 0 && slot < 5) {
            List<String> modules = socialSpyModules();
            if (slot < modules.size()) {
                toggleSocialSpy(player, modules.get(slot));
                openSocialSpyMenu(player);
            }
            return;
        }
        if (slot == 6) {
            setAllSocialSpy(player, true);
            openSocialSpyMenu(player);
            return;
        }
        if (slot == 7) {
            resetSocialSpy(player);
            openSocialSpyMenu(player);
            return;
        }
        if (slot == 8) {
            setAllSocialSpy(player, false);
            openSocialSpyMenu(player);
        }
    }

    /**
     * Returns the keys under modules in natural sort order, or an empty list when the section is
     * missing.
     */
    public List<String> moduleIds() {
        ConfigurationSection section = config().getConfigurationSection("modules");
        if (section == null) {
            return List.of();
        }
        return section.getKeys(false).stream()
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    /**
     * Only flips a module whose enabled key already exists in the file itself (defaults ignored),
     * so an unknown id returns false and creates no key. On success the file is saved and reload()
     * recompiles the caches.
     */
    public boolean setModuleEnabled(String moduleId, boolean enabled) {
        String normalized = normalizeKey(moduleId);
        if (normalized.isBlank()) {
            return false;
        }
        String path = "modules." + normalized + ".enabled";
        if (!config().contains(path, true)) {
            return false;
        }
        config().set(path, enabled);
        saveSentinel();
        reload();
        return true;
    }

    /**
     * In "common" mode the text is turned into a separator- and leet-tolerant pattern by
     * commonRegex; otherwise the value is used as a raw regex. validateRegex throws
     * PatternSyntaxException before anything is written, so an invalid expression leaves the file
     * untouched. Categories "user" and "custom" go to the user list, any other name to that
     * category's expressions, and the stored expression is returned.
     */
    public String addRegex(String category, String mode, String value) {
        String normalizedCategory = normalizeKey(category);
        if (normalizedCategory.isBlank()) {
            normalizedCategory = "user";
        }

        String expression = "common".equalsIgnoreCase(mode)
                ? commonRegex(value)
                : value;
        validateRegex(expression);

        String path = normalizedCategory.equals("user") || normalizedCategory.equals("custom")
                ? "filters.blacklist.user.expressions"
                : "filters.blacklist.categories." + normalizedCategory + ".expressions";

        List<String> expressions = new ArrayList<>(config().getStringList(path));
        expressions.add(expression);
        config().set(path, expressions);
        saveSentinel();
        reload();
        return expression;
    }

    public List<String> compileErrors() {
        return compileErrors;
    }

    /**
     * Counts blacklist, flood and command rules; whitelist and character patterns are not
     * included.
     */
    public int compiledRuleCount() {
        return blacklistRules.size() + floodRules.size() + commandRules.size();
    }

    public boolean moduleEnabled(String moduleId) {
        return moduleEnabled(moduleId, false);
    }

    /**
     * Prefers the dedicated sentinel file and falls back to the main config when none is loaded.
     * Every lookup in this class comes through here on each call, so edits to the loaded
     * configuration take effect at once, while compiled regexes and root sets still need reload().
     */
    public FileConfiguration config() {
        var sentinel = plugin.getConfigManager() != null ? plugin.getConfigManager().getSentinel() : null;
        return sentinel != null ? sentinel : plugin.getConfigManager().getConfig();
    }

    /**
     * Measures the share of uppercase letters after removing whitelisted tokens and, by default,
     * online player names. "HELLO world" has 10 letters with 5 uppercase, so 50% stays under the
     * 65% default; "HELLO WORLD" at 100% becomes "Hello world" under the default "correct" action.
     * Any other action blocks with a detail like "uppercase:100%".
     */
    private TextActionResult applyCapitalization(Player player, String message) {
        if (!moduleEnabled("capitalization", true) || hasBypass(player, "capitalization")) {
            return TextActionResult.allowed(message);
        }

        int minLength = intValue("capitalization.min-length", 5);
        if (message.length() < minLength) {
            return TextActionResult.allowed(message);
        }

        // Whitelisted tokens and names are removed only from this counting copy, never from the
        // returned message.
        String inspected = stripCapsWhitelistedTokens(message);
        if (config().getBoolean("capitalization.ignore-player-names", true)) {
            for (Player online : plugin.getServer().getOnlinePlayers()) {
                inspected = inspected.replace(online.getName(), "");
            }
        }

        long upper = inspected.chars().filter(Character::isUpperCase).count();
        long letters = inspected.chars().filter(Character::isLetter).count();
        // A message with no letters left, such as digits, symbols or only names, is allowed, which
        // also keeps the division from using zero.
        if (letters <= 0) {
            return TextActionResult.allowed(message);
        }

        double percent = (upper * 100.0D) / letters;
        if (percent < doubleValue("capitalization.max-uppercase-percent", 65.0D)) {
            return TextActionResult.allowed(message);
        }

        String action = string("capitalization.action", "correct").toLowerCase(Locale.ROOT);
        if (action.equals("correct")) {
            // The correction lowercases the whole original message, including the tokens and names
            // that were only left out of the count.
            String corrected = message.toLowerCase(Locale.ROOT);
            if (config().getBoolean("capitalization.capitalize-first-letter", true)) {
                corrected = capitalizeFirstLetter(corrected);
            }
            recordSignal(player, "capitalization", message, null, "uppercase:" + Math.round(percent) + "%", false);
            return TextActionResult.allowed(corrected);
        }

        return TextActionResult.blocked(message, "uppercase:" + Math.round(percent) + "%");
    }

    /**
     * The allowed pattern must match the entire message (matches(), not find()). When it does not,
     * "replace" strips every hit of the separate disallowed pattern, and without a disallowed
     * pattern the message passes unchanged; any other action blocks.
     */
    private CharacterResult applyAllowedCharacters(Player player, String message) {
        if (!moduleEnabled("allowed-characters", false) || hasBypass(player, "allowed-characters")) {
            return CharacterResult.allowed(message);
        }

        Pattern allowed = allowedCharactersPattern;
        if (allowed == null || allowed.matcher(message).matches()) {
            return CharacterResult.allowed(message);
        }

        String action = string("allowed-characters.action", "replace").toLowerCase(Locale.ROOT);
        if (action.equals("replace")) {
            Pattern disallowed = disallowedCharactersPattern;
            String replacement = string("allowed-characters.replacement", "");
            // quoteReplacement makes $ and \ in the configured replacement literal instead of
            // group references.
            return CharacterResult.allowed(disallowed == null
                    ? message
                    : disallowed.matcher(message).replaceAll(Matcher.quoteReplacement(replacement)));
        }

        return CharacterResult.blocked(message, "disallowed-character");
    }

    /**
     * Rules run in configuration order, each on the output of the previous one. A matching rule
     * with action block or cancel stops the message; other matching rules replace all their hits.
     * The replacement is a regex replacement, so the default "$1$1$1" repeats group 1 three times:
     * when group 1 is one character of a long run, "nooooooo" becomes "nooo". A rule using it
     * needs at least one capturing group, or replaceAll throws.
     */
    private TextActionResult applyFlood(Player player, String message) {
        if (!moduleEnabled("flood", true) || hasBypass(player, "flood")) {
            return TextActionResult.allowed(message);
        }

        List<FloodRule> rules = floodRules;
        if (rules.isEmpty()) {
            return TextActionResult.allowed(message);
        }

        String updated = message;
        for (FloodRule rule : rules) {
            Matcher matcher = rule.pattern().matcher(updated);
            if (!matcher.find()) {
                continue;
            }
            String action = rule.action().toLowerCase(Locale.ROOT);
            if (action.equals("block") || action.equals("cancel")) {
                return TextActionResult.blocked(message, rule.key());
            }
            // The matched text is read before replaceAll, because replaceAll resets the matcher.
            String matchedText = matcher.group();
            updated = matcher.replaceAll(rule.replacement());
            recordSignal(player, "flood", message, rule.key(), matchedText, false);
        }
        return TextActionResult.allowed(updated);
    }

    /**
     * Blocks when the normalized message is at least threshold-percent similar to any remembered
     * message; text shorter than min-normalized-length after normalization is never compared.
     */
    private SimilarityResult checkSimilarity(Player player, String message) {
        if (!moduleEnabled("similarity", true) || hasBypass(player, "similarity")) {
            return SimilarityResult.passed();
        }

        String normalized = normalizeForSimilarity(message);
        if (normalized.length() < intValue("similarity.min-normalized-length", 5)) {
            return SimilarityResult.passed();
        }

        Deque<String> messages = recentMessages.get(player.getUniqueId());
        if (messages == null || messages.isEmpty()) {
            return SimilarityResult.passed();
        }

        // The threshold is turned into a ratio: the default 88 becomes 0.88, on the same scale as
        // similarity().
        double threshold = doubleValue("similarity.threshold-percent", 88.0D) / 100.0D;
        for (String previous : messages) {
            double similarity = similarity(normalized, previous);
            if (similarity >= threshold) {
                return SimilarityResult.blocked("similarity:" + Math.round(similarity * 100.0D) + "%");
            }
        }
        return SimilarityResult.passed();
    }

    /**
     * Runs only while the similarity module is on, so history does not build up while it is off.
     * At most compare-last-messages entries are kept (minimum 1), dropping the oldest: with the
     * default 4, a fifth message evicts the first.
     */
    private void rememberAcceptedMessage(Player player, String message) {
        if (!moduleEnabled("similarity", true)) {
            return;
        }
        String normalized = normalizeForSimilarity(message);
        if (normalized.isBlank()) {
            return;
        }

        Deque<String> messages = recentMessages.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayDeque<>());
        messages.addLast(normalized);
        int memory = Math.max(1, intValue("similarity.compare-last-messages", 4));
        while (messages.size() > memory) {
            messages.removeFirst();
        }
    }

    /**
     * Replaces whole words listed in autocorrect.replacements, looked up in lowercase, for players
     * who have not turned autocorrect off. Ignored words and online player names are left alone.
     * Skipped or unknown tokens are not appended here; appendReplacement copies them along with
     * the next replacement and appendTail copies the rest, so only corrected words change.
     */
    private String applyCorrections(Player player, String message) {
        if (!moduleEnabled("autocorrect", false) || hasBypass(player, "autocorrect")) {
            return message;
        }

        if (!plugin.getPlayerDataStore().get(player.getUniqueId()).autocorrectEnabled()) {
            return message;
        }

        if (corrections.isEmpty()) {
            return message;
        }

        Matcher matcher = WORD_PATTERN.matcher(message);
        StringBuilder builder = new StringBuilder();
        boolean changed = false;
        while (matcher.find()) {
            String token = matcher.group();
            if (shouldSkipCorrection(token)) {
                continue;
            }
            String replacement = corrections.get(token.toLowerCase(Locale.ROOT));
            if (replacement == null) {
                continue;
            }
            // matchCase keeps the token's casing: with an entry teh -> the, "TEH" becomes "THE"
            // and "Teh" becomes "The"; quoteReplacement keeps $ in the replacement from being read
            // as a group reference.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(matchCase(token, replacement)));
            changed = true;
        }
        matcher.appendTail(builder);

        if (changed && config().getBoolean("autocorrect.notify-player", false)) {
            send(player, string("messages.autocorrected", "<gray>Se corrigio tu mensaje automaticamente.</gray>"));
        }

        // The original string is returned untouched when no word was replaced.
        return changed ? builder.toString() : message;
    }

    /**
     * The first matching rule, skipping rules whose bypass permission the player holds, blocks the
     * command: the player gets the rule's message, a signal is recorded under
     * "command-rules/<key>" and each run-commands entry is dispatched from console with %player%
     * and %message% (the full command line) filled in. Matching uses find(), so a pattern can hit
     * anywhere in the line.
     */
    private CommandRuleResult applyCommandRules(Player player, String commandLine) {
        List<CommandRule> rules = commandRules;
        if (rules.isEmpty()) {
            return CommandRuleResult.passed();
        }

        for (CommandRule rule : rules) {
            if (rule.bypassPermission() != null && !rule.bypassPermission().isBlank() && player.hasPermission(rule.bypassPermission())) {
                continue;
            }
            if (!rule.pattern().matcher(commandLine).find()) {
                continue;
            }

            block(player, "command-rules/" + rule.key(), commandLine, rule.key(), commandLine, rule.message());
            for (String action : rule.runCommands()) {
                runConsoleCommand(action, player, commandLine);
            }
            return CommandRuleResult.blocked();
        }
        return CommandRuleResult.passed();
    }

    /**
     * Runs the chat blacklist over the argument part of commands listed in
     * commands.filter-chat-roots. The payload starts at the token set in
     * commands.payload-start-indexes (default 1, the first argument). On replace only the payload
     * is censored and joined back onto the unchanged command prefix.
     */
    private CommandResult processCommandPayload(Player player, String commandLine, String root) {
        if (!moduleEnabled("command-payload-filter", true) || hasBypass(player, "command-payload-filter")) {
            return CommandResult.passed(commandLine);
        }
        if (!payloadFilterRoots.contains(root)) {
            return CommandResult.passed(commandLine);
        }

        int payloadStart = commandPayloadStart(commandLine, root);
        if (payloadStart < 0 || payloadStart >= commandLine.length()) {
            return CommandResult.passed(commandLine);
        }

        String payload = commandLine.substring(payloadStart);
        // The "chat" surface toggle governs payloads, so switching chat filtering off also stops
        // payload filtering.
        FilterMatch match = findBlacklistMatch(payload, "chat");
        if (match == null) {
            return CommandResult.passed(commandLine);
        }

        String action = categoryString(match.category(), "action", string("filters.blacklist.action", "replace"))
                .toLowerCase(Locale.ROOT);
        if (action.equals("block") || action.equals("cancel")) {
            block(player, "blacklist/" + match.category(), payload, match.source(), match.matched(),
                    string("messages.blacklist", "<red>Ese texto contiene contenido bloqueado.</red>"));
            return CommandResult.blocked(commandLine);
        }

        String filteredPayload = censor(payload, match);
        recordSignal(player, "blacklist/" + match.category(), payload, match.source(), match.matched(), false);
        return CommandResult.passed(commandLine.substring(0, payloadStart) + filteredPayload);
    }

    /**
     * Returns the char offset where the Nth whitespace-separated token starts, counting the root
     * as token 0, or -1 when the line has fewer tokens. With index 2, "/msg Bob hi there" has
     * tokens "/msg", "Bob", "hi", so the result is 9, the offset of "hi"; with the default 1 it is
     * 5. A run of whitespace counts as one separator.
     */
    private int commandPayloadStart(String commandLine, String root) {
        // Clamped to at least 1 so the root itself is never filtered.
        int payloadTokenIndex = Math.max(1, payloadStartIndexes.getOrDefault(root, 1));
        int tokenIndex = 0;
        boolean inToken = false;
        for (int index = 0; index < commandLine.length(); index++) {
            boolean whitespace = Character.isWhitespace(commandLine.charAt(index));
            if (whitespace) {
                if (inToken) {
                    inToken = false;
                    tokenIndex++;
                }
                continue;
            }
            if (!inToken) {
                if (tokenIndex == payloadTokenIndex) {
                    return index;
                }
                inToken = true;
            }
        }
        return -1;
    }

    /**
     * Warns the player with %module% and %match% filled in, records the signal as blocked and
     * returns a blocked ChatResult; the command paths call it only for these effects and discard
     * the result.
     */
    private ChatResult block(Player player, String moduleId, String message, String source, String match, String warningMessage) {
        if (warningMessage != null && !warningMessage.isBlank()) {
            send(player, warningMessage
                    .replace("%module%", moduleId)
                    .replace("%match%", match == null ? "" : match));
        }
        recordSignal(player, moduleId, message, source, match, true);
        return ChatResult.blocked(message);
    }

    /**
     * Every hit, blocked or rewritten, passes through here. The warning count is raised first so
     * the action bar, staff alerts, spy alerts and webhook all show the count including this hit;
     * punishments run last because they may reset that count to zero.
     */
    private void recordSignal(Player player, String moduleId, String message, String source, String match, boolean blocked) {
        int count = incrementWarnings(player.getUniqueId(), moduleId);
        maybeActionBar(player, moduleId, count);
        notifyStaff(player, moduleId, message, source, match, blocked, count);
        notifySpy(player, moduleId, message, source, match, blocked, count);
        sendDiscordWebhook(player, moduleId, message, source, match, blocked, count);
        runPunishments(player, moduleId, count, message);
    }

    /**
     * Returns the new count for the player's warning key. When warnings are disabled it returns 0
     * without counting, and runPunishments then never fires, since 0 is below any positive max and
     * a max of 0 or less disables punishment.
     */
    private int incrementWarnings(UUID playerId, String moduleId) {
        if (!config().getBoolean("warnings.enabled", true)) {
            return 0;
        }
        Map<String, Integer> playerWarnings = warnings.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>());
        String normalized = warningModuleKey(moduleId);
        int count = playerWarnings.getOrDefault(normalized, 0) + 1;
        playerWarnings.put(normalized, count);
        return count;
    }

    /**
     * Shows the module and the running count in the action bar; on by default.
     */
    private void maybeActionBar(Player player, String moduleId, int warnings) {
        if (!config().getBoolean("warnings.actionbar.enabled", true)) {
            return;
        }
        String raw = string("warnings.actionbar.format",
                "<red>Advertencia:</red> <gray>%module%</gray> <yellow>%warnings%</yellow>")
                .replace("%module%", moduleId)
                .replace("%warnings%", String.valueOf(warnings));
        player.sendActionBar(MessageParser.parse(plugin, player, raw));
    }

    /**
     * Sends the alert to each online player holding the staff permission whose notify flag is on;
     * the offender is skipped unless include-self is set.
     */
    private void notifyStaff(Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        if (!config().getBoolean("alerts.staff.enabled", true)) {
            return;
        }
        String permission = string("alerts.staff.permission", "axochat.sentinel.notify");
        String raw = formatAlert("alerts.staff.format", actor, moduleId, message, source, match, blocked, warnings);
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.equals(actor) && !config().getBoolean("alerts.staff.include-self", false)) {
                continue;
            }
            if (!online.hasPermission(permission)) {
                continue;
            }
            PlayerData data = plugin.getPlayerDataStore().get(online.getUniqueId());
            if (!data.sentinelNotify()) {
                continue;
            }
            online.sendMessage(MessageParser.parse(plugin, online, raw));
        }
    }

    /**
     * Like notifyStaff but gated by the spy permission and spy flag, with no self exclusion, so a
     * spy also sees alerts about themselves.
     */
    private void notifySpy(Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        if (!config().getBoolean("alerts.spy.enabled", true)) {
            return;
        }
        String permission = string("alerts.spy.permission", "axochat.sentinel.spy");
        String raw = formatAlert("alerts.spy.format", actor, moduleId, message, source, match, blocked, warnings);
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (!online.hasPermission(permission)) {
                continue;
            }
            PlayerData data = plugin.getPlayerDataStore().get(online.getUniqueId());
            if (!data.sentinelSpy()) {
                continue;
            }
            online.sendMessage(MessageParser.parse(plugin, online, raw));
        }
    }

    /**
     * Posts the alert as JSON to the configured webhook off the calling thread. The payload is
     * built before runAsync, so config and player reads stay on the caller's thread. Every
     * failure, including a malformed URL, is logged at FINE level only, so nothing shows at the
     * default log level.
     */
    private void sendDiscordWebhook(Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        if (!config().getBoolean("discord-webhook.enabled", false)) {
            return;
        }
        String url = config().getString("discord-webhook.url", "");
        if (url == null || url.isBlank()) {
            return;
        }
        String payload = buildWebhookPayload(actor, moduleId, message, source, match, blocked, warnings);
        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(8))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload))
                        .build();
                httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            } catch (Exception exception) {
                plugin.getLogger().fine("[AxoChat Sentinel] No se pudo enviar webhook: " + exception.getMessage());
            }
        });
    }

    /**
     * Builds the JSON object by hand: username, optional avatar_url and content, then an optional
     * embeds array with title, color, description and six fields. Commas are only added after
     * something, which is why appends check whether the last character is the opening brace. Text
     * values pass through jsonEscape; content, title and description are MiniMessage templates
     * rendered to plain text first.
     */
    private String buildWebhookPayload(Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        String username = config().getString("discord-webhook.username", "AxoChat Centinela");
        String avatarUrl = config().getString("discord-webhook.avatar-url", "");
        String content = plainFormatted("discord-webhook.content", actor, moduleId, message, source, match, blocked, warnings);

        StringBuilder payload = new StringBuilder("{");
        appendJsonProperty(payload, "username", username, false);
        if (avatarUrl != null && !avatarUrl.isBlank()) {
            appendJsonProperty(payload, "avatar_url", avatarUrl, true);
        }
        if (content != null && !content.isBlank()) {
            appendJsonProperty(payload, "content", content, true);
        }

        if (config().getBoolean("discord-webhook.embed.enabled", true)) {
            if (payload.charAt(payload.length() - 1) != '{') {
                payload.append(',');
            }
            payload.append("\"embeds\":[{");
            String title = plainFormatted("discord-webhook.embed.title", actor, moduleId, message, source, match, blocked, warnings);
            appendJsonProperty(payload, "title", title == null || title.isBlank() ? "AxoChat Centinela" : title, false);
            // The color is written as a bare decimal number: "#ff5555" becomes 16733525.
            payload.append(",\"color\":").append(parseDiscordColor(config().getString("discord-webhook.embed.color", "#ff5555")));
            payload.append(",\"description\":\"")
                    .append(jsonEscape(plainFormatted("discord-webhook.embed.description", actor, moduleId, message, source, match, blocked, warnings)))
                    .append('\"');
            payload.append(",\"fields\":[");
            // The first field gets no leading comma and every later one does.
            appendWebhookField(payload, "Jugador", actor.getName(), false, false);
            appendWebhookField(payload, "Modulo", moduleId, true, true);
            appendWebhookField(payload, "Coincidencia", match == null ? "-" : match, true, true);
            appendWebhookField(payload, "Fuente", source == null ? "-" : source, false, true);
            appendWebhookField(payload, "Advertencias", String.valueOf(warnings), true, true);
            appendWebhookField(payload, "Bloqueado", String.valueOf(blocked), true, true);
            payload.append("]}]");
        }

        payload.append('}');
        return payload.toString();
    }

    /**
     * Fills the alert placeholders, parses the MiniMessage result and flattens it, so tags do not
     * reach the webhook as literal text.
     */
    private String plainFormatted(String path, Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        String formatted = formatAlert(path, actor, moduleId, message, source, match, blocked, warnings);
        return PLAIN.serialize(MessageParser.parse(plugin, actor, formatted));
    }

    /**
     * Null or blank values are skipped entirely; right after '{' no comma is added even when
     * prependComma is set, so the first property never starts with one.
     */
    private void appendJsonProperty(StringBuilder builder, String key, String value, boolean prependComma) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (prependComma && builder.charAt(builder.length() - 1) != '{') {
            builder.append(',');
        }
        builder.append('"').append(jsonEscape(key)).append("\":\"").append(jsonEscape(value)).append('"');
    }

    /**
     * Blank values become "-", and inline is written as an unquoted JSON boolean.
     */
    private void appendWebhookField(StringBuilder builder, String name, String value, boolean inline, boolean prependComma) {
        if (prependComma) {
            builder.append(',');
        }
        builder.append("{\"name\":\"").append(jsonEscape(name)).append("\",\"value\":\"")
                .append(jsonEscape(value == null || value.isBlank() ? "-" : value))
                .append("\",\"inline\":").append(inline).append('}');
    }

    /**
     * Accepts hex with or without a leading '#'; blank or unparsable input gives the same value as
     * the config default. "#00ff00" yields 65280.
     */
    private int parseDiscordColor(String color) {
        if (color == null || color.isBlank()) {
            return 0xff5555;
        }
        String normalized = color.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        try {
            return Integer.parseInt(normalized, 16);
        } catch (NumberFormatException exception) {
            return 0xff5555;
        }
    }

    /**
     * Fires once the count reaches the module's max (warnings.modules.<key>.max, else
     * warnings.default-max, default 3) and resets that count to 0, so with max 3 the 3rd, 6th and
     * 9th hits each trigger. The module's own command list is used when non-empty, otherwise
     * warnings.default-commands; a max of 0 or less disables punishment.
     */
    private void runPunishments(Player player, String moduleId, int warnings, String message) {
        int max = intValue("warnings.modules." + warningModuleKey(moduleId) + ".max",
                intValue("warnings.default-max", 3));
        if (max <= 0 || warnings < max) {
            return;
        }

        this.warnings.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>())
                .put(warningModuleKey(moduleId), 0);

        List<String> commands = config().getStringList("warnings.modules." + warningModuleKey(moduleId) + ".commands");
        if (commands.isEmpty()) {
            commands = config().getStringList("warnings.default-commands");
        }
        for (String command : commands) {
            runConsoleCommand(command, player, message);
        }
    }

    /**
     * %player% and %message% are filled in, then the command is handed to the plugin's scheduler
     * adapter for dispatch from the console sender.
     */
    private void runConsoleCommand(String command, Player player, String message) {
        if (command == null || command.isBlank()) {
            return;
        }
        plugin.getSchedulerAdapter().run(() -> plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                command.replace("%player%", player.getName())
                        .replace("%message%", message == null ? "" : message)));
    }

    /**
     * Content is cut to social-spy.trim.<module> chars (default 180) before tag escaping, so the
     * limit counts what the player typed and no escape sequence is cut in half. Recipients need
     * the module permission (by default axochat.sentinel.socialspy.<module>) and that module
     * switched on in their data; the actor is skipped unless include-self is set.
     */
    private void sendSocialSpy(Player actor, String moduleId, String content, boolean cancelled) {
        if (!config().getBoolean("social-spy.modules." + moduleId + ".enabled", true)) {
            return;
        }
        String permission = string("social-spy.modules." + moduleId + ".permission",
                "axochat.sentinel.socialspy." + moduleId);
        String trimmed = trim(content, intValue("social-spy.trim." + moduleId, 180));
        String raw = string("social-spy.format",
                "<dark_gray>[SocialSpy:%module%]</dark_gray> <yellow>%player%</yellow><gray>: %content%</gray>")
                .replace("%module%", moduleId)
                .replace("%player%", actor.getName())
                .replace("%content%", MiniMessage.miniMessage().escapeTags(trimmed))
                .replace("%cancelled%", String.valueOf(cancelled));

        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.equals(actor) && !config().getBoolean("social-spy.include-self", false)) {
                continue;
            }
            if (!online.hasPermission(permission)) {
                continue;
            }
            PlayerData data = plugin.getPlayerDataStore().get(online.getUniqueId());
            if (!data.isSocialSpyModuleEnabled(moduleId, socialSpyDefault(moduleId))) {
                continue;
            }
            online.sendMessage(MessageParser.parse(plugin, online, raw));
        }
    }

    /**
     * Returns the first hit of the first rule in compile order (category sections, then the user
     * list), or null when the module is off, the text is blank or the surface toggle is false.
     * Matching runs on the whitelist-stripped copy, so a whitelisted phrase cannot trigger a rule,
     * and the matched text comes from that copy.
     */
    private FilterMatch findBlacklistMatch(String message, String surface) {
        if (!moduleEnabled("blacklist", true) || message == null || message.isBlank()) {
            return null;
        }
        if (!config().getBoolean("filters.surfaces." + surface, true)) {
            return null;
        }

        String inspected = stripWhitelisted(message);
        for (FilterRule rule : blacklistRules) {
            Matcher matcher = rule.pattern().matcher(inspected);
            if (matcher.find()) {
                return new FilterMatch(rule.category(), rule.source(), matcher.group());
            }
        }
        return null;
    }

    /**
     * Each whitelist hit becomes one space rather than nothing, so the text on either side is not
     * joined into a new word that a rule could match.
     */
    private String stripWhitelisted(String message) {
        if (!config().getBoolean("filters.whitelist.enabled", true)) {
            return message;
        }
        String updated = message;
        for (Pattern pattern : whitelistRules) {
            updated = pattern.matcher(updated).replaceAll(" ");
        }
        return updated;
    }

    /**
     * Runs on the message as given, not the whitelist-stripped copy. The replacement comes from
     * the category's replacement key, then filters.blacklist.replacement, then "***", and is
     * quoted so $ and \ stay literal.
     */
    private String censor(String message, FilterMatch match) {
        String replacement = categoryString(match.category(), "replacement", string("filters.blacklist.replacement", "***"));
        String updated = message;
        for (FilterRule rule : blacklistRules) {
            if (!rule.category().equals(match.category())) {
                continue;
            }
            updated = rule.pattern().matcher(updated).replaceAll(Matcher.quoteReplacement(replacement));
        }
        return updated;
    }

    /**
     * Zero or negative seconds disable the wait. Otherwise the stamp moves only on success: with
     * 1.5 s, messages at 1000 ms and 2200 ms give 1200 < 1500, so the second is refused and the
     * next allowed time stays 2500 ms.
     */
    private boolean passesCooldown(ConcurrentMap<UUID, Long> cooldowns, UUID playerId, double seconds) {
        if (seconds <= 0.0D) {
            return true;
        }
        long now = System.currentTimeMillis();
        long delay = (long) (seconds * 1000.0D);
        Long previous = cooldowns.get(playerId);
        if (previous != null && now - previous < delay) {
            return false;
        }
        cooldowns.put(playerId, now);
        return true;
    }

    /**
     * Without a recorded join, the current spot becomes the join point and chat is allowed unless
     * require-known-join-location is set. Otherwise recordMove is run with the current position,
     * so it counts even when no move event reported it.
     */
    private boolean hasMovedSinceJoin(Player player) {
        if (movedSinceJoin.contains(player.getUniqueId())) {
            return true;
        }
        Location joinLocation = joinLocations.get(player.getUniqueId());
        if (joinLocation == null) {
            recordJoin(player);
            return !config().getBoolean("no-move-chat.require-known-join-location", false);
        }
        recordMove(player, player.getLocation());
        return movedSinceJoin.contains(player.getUniqueId());
    }

    /**
     * The general bypass permission covers every module; otherwise the module's own
     * bypass-permission applies when set. A null player never bypasses.
     */
    private boolean hasBypass(Player player, String moduleId) {
        if (player == null) {
            return false;
        }
        if (player.hasPermission("axochat.sentinel.bypass")) {
            return true;
        }
        String permission = config().getString("modules." + moduleId + ".bypass-permission", "");
        return permission != null && !permission.isBlank() && player.hasPermission(permission);
    }

    /**
     * contains(path, true) ignores configuration defaults, so when the key is absent from the file
     * the caller's fallback decides, not a default value.
     */
    private boolean moduleEnabled(String moduleId, boolean fallback) {
        String path = "modules." + moduleId + ".enabled";
        if (config().contains(path, true)) {
            return config().getBoolean(path, fallback);
        }
        return fallback;
    }

    /**
     * Maps signal ids to warning keys: "blacklist/insults" becomes "insults", "command-rules/spam"
     * becomes "command-rules", "flood" stays "flood". Blacklist hits are counted per category
     * while other slashed ids share one counter, and punishment lookups use the same key.
     */
    private String warningModuleKey(String moduleId) {
        String normalized = normalizeKey(moduleId);
        if (normalized.startsWith("blacklist/")) {
            return normalized.substring("blacklist/".length());
        }
        int slash = normalized.indexOf('/');
        return slash >= 0 ? normalized.substring(0, slash) : normalized;
    }

    /**
     * Category expressions compile before the user list, which fixes the order findBlacklistMatch
     * tries them in. Filter and whitelist patterns are case-insensitive with Unicode case folding.
     */
    private void compileFilters(List<String> errors) {
        List<FilterRule> compiled = new ArrayList<>();
        compileRuleSection("filters.blacklist.categories", compiled, errors);
        compileExpressionList("user", "filters.blacklist.user.expressions", compiled, errors);

        List<Pattern> whitelist = new ArrayList<>();
        for (String expression : config().getStringList("filters.whitelist.expressions")) {
            if (expression == null || expression.isBlank()) {
                continue;
            }
            try {
                whitelist.add(Pattern.compile(expression, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE));
            } catch (PatternSyntaxException exception) {
                errors.add("whitelist: " + exception.getMessage());
            }
        }

        this.blacklistRules = List.copyOf(compiled);
        this.whitelistRules = List.copyOf(whitelist);
    }

    /**
     * Each enabled key under flood.rules becomes one rule, with action and replacement falling
     * back to flood.action and flood.replacement. A bad regex is both collected and logged, and
     * that rule is left out.
     */
    private void compileFloodRules(List<String> errors) {
        List<FloodRule> compiled = new ArrayList<>();
        ConfigurationSection rules = config().getConfigurationSection("flood.rules");
        // Without the section every flood rule is cleared, so removing it from the file disables
        // flooding checks after reload.
        if (rules == null) {
            this.floodRules = List.of();
            return;
        }

        String defaultAction = string("flood.action", "replace");
        String defaultReplacement = string("flood.replacement", "$1$1$1");
        for (String key : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(key);
            if (rule == null || !rule.getBoolean("enabled", true)) {
                continue;
            }
            String expression = rule.getString("pattern", "$^");
            try {
                compiled.add(new FloodRule(
                        key,
                        Pattern.compile(expression, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE),
                        rule.getString("action", defaultAction),
                        rule.getString("replacement", defaultReplacement)
                ));
            } catch (PatternSyntaxException exception) {
                errors.add("flood.rules." + key + ": " + exception.getMessage());
                plugin.getLogger().warning("[AxoChat Sentinel] Regex flood invalido en " + key + ": " + exception.getMessage());
            }
        }
        this.floodRules = List.copyOf(compiled);
    }

    /**
     * Each enabled key under command-rules.rules becomes one rule; its message falls back to
     * messages.blocked-command, and run-commands is copied so the rule cannot change after
     * compiling.
     */
    private void compileCommandRules(List<String> errors) {
        List<CommandRule> compiled = new ArrayList<>();
        ConfigurationSection rules = config().getConfigurationSection("command-rules.rules");
        if (rules == null) {
            this.commandRules = List.of();
            return;
        }

        String defaultMessage = string("messages.blocked-command", "<red>Ese comando esta bloqueado.</red>");
        for (String key : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(key);
            if (rule == null || !rule.getBoolean("enabled", true)) {
                continue;
            }
            String expression = rule.getString("pattern", "$^");
            try {
                compiled.add(new CommandRule(
                        key,
                        Pattern.compile(expression, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE),
                        rule.getString("bypass-permission", ""),
                        rule.getString("message", defaultMessage),
                        List.copyOf(rule.getStringList("run-commands"))
                ));
            } catch (PatternSyntaxException exception) {
                errors.add("command-rules.rules." + key + ": " + exception.getMessage());
                plugin.getLogger().warning("[AxoChat Sentinel] Regex de comando invalido en " + key + ": " + exception.getMessage());
            }
        }
        this.commandRules = List.copyOf(compiled);
    }

    /**
     * Root lists are lowercased and stripped of a leading slash so they compare equal to
     * commandRoot output.
     */
    private void loadCommandCaches() {
        this.commandCooldownIgnoredRoots = Set.copyOf(normalizedSet(config().getStringList("commands.ignored-sensitive-roots")));
        this.syntaxAllowedRoots = Set.copyOf(normalizedSet(config().getStringList("syntax.allowed-namespaced-commands")));
        this.blockedCommandRoots = Set.copyOf(normalizedSet(config().getStringList("commands.blocked-roots")));
        this.payloadFilterRoots = Set.copyOf(normalizedSet(config().getStringList("commands.filter-chat-roots")));

        Map<String, Integer> payloadIndexes = new LinkedHashMap<>();
        ConfigurationSection section = config().getConfigurationSection("commands.payload-start-indexes");
        if (section != null) {
            for (String root : section.getKeys(false)) {
                String normalized = normalizeCommandRoot(root);
                if (!normalized.isBlank()) {
                    payloadIndexes.put(normalized, Math.max(1, section.getInt(root, 1)));
                }
            }
        }
        this.payloadStartIndexes = Map.copyOf(payloadIndexes);
    }

    /**
     * Each entry reads "root:target:message", where target and message are argument positions
     * counted from 0 after the root: "msg:0:1" turns "/msg Bob hi there" into "Bob -> hi there". A
     * negative or non-numeric target shows as "reply"; the message position must be 0 or more.
     * Entries without exactly three parts are rejected, and the index in error texts is 1-based
     * and counts blank entries.
     */
    private void loadSocialSpyCaches(List<String> errors) {
        this.socialSpyIgnoredRoots = Set.copyOf(normalizedSet(config().getStringList("social-spy.ignored-sensitive-roots")));

        List<PrivateMessagePattern> patterns = new ArrayList<>();
        int index = 0;
        for (String pattern : config().getStringList("social-spy.private-message-patterns")) {
            index++;
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            String[] tokens = pattern.split(":");
            if (tokens.length != 3) {
                errors.add("social-spy.private-message-patterns[" + index + "]: formato esperado comando:destino:mensaje");
                continue;
            }
            String root = normalizeCommandRoot(tokens[0]);
            int targetIndex = parseIndex(tokens[1]);
            int messageIndex = parseIndex(tokens[2]);
            if (root.isBlank() || messageIndex < 0) {
                errors.add("social-spy.private-message-patterns[" + index + "]: valores invalidos");
                continue;
            }
            patterns.add(new PrivateMessagePattern(root, targetIndex, messageIndex));
        }
        this.privateMessagePatterns = List.copyOf(patterns);
    }

    /**
     * Tells online players holding the configured permission how many errors the last reload
     * found; a blank permission sends to everyone online.
     */
    private void notifyCompileErrors() {
        if (compileErrors.isEmpty() || !config().getBoolean("filter-compile.notify-admins", true)) {
            return;
        }
        String permission = config().getString("filter-compile.permission", "axochat.sentinel.status");
        String raw = string("filter-compile.message",
                "<red>Centinela encontro %errors% error(es) en filtros. Usa /centinela status.</red>")
                .replace("%errors%", String.valueOf(compileErrors.size()));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
                continue;
            }
            player.sendMessage(MessageParser.parse(plugin, player, raw));
        }
    }

    /**
     * Categories with enabled: false are skipped whole, along with all their expressions.
     */
    private void compileRuleSection(String sectionPath, List<FilterRule> compiled, List<String> errors) {
        ConfigurationSection section = config().getConfigurationSection(sectionPath);
        if (section == null) {
            return;
        }
        for (String category : section.getKeys(false)) {
            ConfigurationSection categorySection = section.getConfigurationSection(category);
            if (categorySection == null || !categorySection.getBoolean("enabled", true)) {
                continue;
            }
            compileExpressionList(category, sectionPath + "." + category + ".expressions", compiled, errors);
        }
    }

    /**
     * The source label is the path plus a 1-based list position, such as
     * "filters.blacklist.user.expressions[2]", counting blank entries so it matches the file.
     * Category names are stored lowercased with underscores turned into hyphens.
     */
    private void compileExpressionList(String category, String path, List<FilterRule> compiled, List<String> errors) {
        int index = 0;
        for (String expression : config().getStringList(path)) {
            index++;
            if (expression == null || expression.isBlank()) {
                continue;
            }
            try {
                compiled.add(new FilterRule(normalizeKey(category), path + "[" + index + "]", Pattern.compile(expression,
                        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE)));
            } catch (PatternSyntaxException exception) {
                errors.add(path + "[" + index + "]: " + exception.getMessage());
            }
        }
    }

    private void compileCharacterRules() {
        this.allowedCharactersPattern = compileOptional("allowed-characters.allowed-pattern");
        this.disallowedCharactersPattern = compileOptional("allowed-characters.disallowed-pattern");
    }

    /**
     * Character patterns are case-sensitive; a blank or invalid expression gives null, which the
     * character check treats as no rule.
     */
    private Pattern compileOptional(String path) {
        String expression = config().getString(path, "");
        if (expression == null || expression.isBlank()) {
            return null;
        }
        try {
            return Pattern.compile(expression, Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException exception) {
            plugin.getLogger().warning("[AxoChat Sentinel] Regex invalido en " + path + ": " + exception.getMessage());
            return null;
        }
    }

    /**
     * Keys are lowercased because applyCorrections looks tokens up in lowercase; blank keys or
     * values are skipped.
     */
    private void loadCorrections() {
        Map<String, String> loaded = new LinkedHashMap<>();
        ConfigurationSection section = config().getConfigurationSection("autocorrect.replacements");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String value = section.getString(key, "");
                if (!key.isBlank() && value != null && !value.isBlank()) {
                    loaded.put(key.toLowerCase(Locale.ROOT), value);
                }
            }
        }
        this.corrections = Map.copyOf(loaded);
    }

    /**
     * Splits on whitespace after one leading slash and returns "target -> message" for the first
     * pattern with this root, or null when none applies or the line has no message words. With
     * "r:x:0", "/r see you" gives "reply -> see you". A root match with too few words returns null
     * at once without trying later patterns.
     */
    private String privateCommandPayload(String commandLine) {
        String[] parts = commandLine.startsWith("/") ? commandLine.substring(1).split("\\s+") : commandLine.split("\\s+");
        if (parts.length <= 1) {
            return null;
        }
        String root = parts[0].toLowerCase(Locale.ROOT);
        for (PrivateMessagePattern pattern : privateMessagePatterns) {
            if (!root.equals(pattern.root())) {
                continue;
            }
            int targetIndex = pattern.targetIndex();
            int messageIndex = pattern.messageIndex();
            if (messageIndex < 0 || messageIndex + 1 >= parts.length) {
                return null;
            }
            String target = targetIndex >= 0 && targetIndex + 1 < parts.length ? parts[targetIndex + 1] : "reply";
            StringBuilder message = new StringBuilder();
            for (int index = messageIndex + 1; index < parts.length; index++) {
                if (!message.isEmpty()) {
                    message.append(' ');
                }
                message.append(parts[index]);
            }
            return target + " -> " + message;
        }
        return null;
    }

    /**
     * Any non-numeric text gives -1, which callers treat as absent.
     */
    private int parseIndex(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Only the first space ends the root, after trimming and removing one leading slash.
     */
    private String commandRoot(String commandLine) {
        String trimmed = commandLine == null ? "" : commandLine.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        int space = trimmed.indexOf(' ');
        String root = space >= 0 ? trimmed.substring(0, space) : trimmed;
        return root.toLowerCase(Locale.ROOT);
    }

    private Set<String> normalizedSet(List<String> values) {
        Set<String> result = new HashSet<>();
        for (String value : values) {
            String normalized = normalizeCommandRoot(value);
            if (!normalized.isBlank()) {
                result.add(normalized);
            }
        }
        return result;
    }

    private String normalizeCommandRoot(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("/") ? normalized.substring(1) : normalized;
    }

    /**
     * "Hóóóla!!" becomes "hoola": lowercased, accents stripped through NFD, punctuation removed,
     * runs of three or more of one character cut to two, whitespace collapsed. Each step has its
     * own config toggle.
     */
    private String normalizeForSimilarity(String input) {
        String value = input == null ? "" : input.toLowerCase(Locale.ROOT);
        if (config().getBoolean("similarity.strip-accents", true)) {
            value = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }
        if (config().getBoolean("similarity.strip-special-chars", true)) {
            value = value.replaceAll("[^\\p{L}\\p{N}\\s]", "");
        }
        if (config().getBoolean("similarity.collapse-repeated-chars", true)) {
            value = value.replaceAll("(.)\\1{2,}", "$1$1");
        }
        return value.trim().replaceAll("\\s+", " ");
    }

    /**
     * Edit distance kept in one rolling row, turned into a ratio of (longer length - distance) /
     * longer length. "hola" against "holaa" has distance 1, so (5-1)/5 = 0.8, under the 0.88
     * default threshold. Two empty strings give 1.0.
     */
    private double similarity(String left, String right) {
        if (left == null || right == null) {
            return 0.0D;
        }
        String longer = left.length() > right.length() ? left : right;
        String shorter = left.length() > right.length() ? right : left;
        if (longer.isEmpty()) {
            return 1.0D;
        }
        int[] costs = new int[shorter.length() + 1];
        for (int index = 0; index <= shorter.length(); index++) {
            costs[index] = index;
        }
        for (int i = 1; i <= longer.length(); i++) {
            // Holds the previous row's value diagonally left of the current cell before that cell
            // is overwritten.
            int nw = i - 1;
            costs[0] = i;
            for (int j = 1; j <= shorter.length(); j++) {
                // The cheaper of an insertion or deletion (+1) and a substitution (+0 when the
                // characters are equal).
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]),
                        longer.charAt(i - 1) == shorter.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }
        return (longer.length() - costs[shorter.length()]) / (double) longer.length();
    }

    /**
     * Plain case-sensitive substring removal, not regex matching.
     */
    private String stripCapsWhitelistedTokens(String input) {
        String updated = input;
        for (String token : config().getStringList("capitalization.whitelist-tokens")) {
            if (token == null || token.isBlank()) {
                continue;
            }
            updated = updated.replace(token, "");
        }
        return updated;
    }

    /**
     * Ignored words are read from config for each token and compared case-insensitively.
     */
    private boolean shouldSkipCorrection(String token) {
        if (config().getStringList("autocorrect.ignored-words").stream().anyMatch(token::equalsIgnoreCase)) {
            return true;
        }
        if (!config().getBoolean("autocorrect.ignore-player-names", true)) {
            return false;
        }
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All-caps tokens get an all-caps replacement, tokens starting with an uppercase letter get
     * the first letter raised, and others keep the replacement as stored.
     */
    private String matchCase(String original, String replacement) {
        if (original.equals(original.toUpperCase(Locale.ROOT))) {
            return replacement.toUpperCase(Locale.ROOT);
        }
        if (Character.isUpperCase(original.charAt(0))) {
            return capitalizeFirstLetter(replacement);
        }
        return replacement;
    }

    /**
     * Raises the first letter, skipping leading non-letters: "¡hola" becomes "¡Hola".
     */
    private String capitalizeFirstLetter(String input) {
        if (input == null || input.isBlank()) {
            return input;
        }
        for (int index = 0; index < input.length(); index++) {
            if (Character.isLetter(input.charAt(index))) {
                return input.substring(0, index) + Character.toUpperCase(input.charAt(index)) + input.substring(index + 1);
            }
        }
        return input;
    }

    /**
     * Builds a pattern that tolerates separators and common digit or symbol swaps: every character
     * after the first is preceded by [\W_]*, and spaces, '-', '_' and '.' become that gap. "tea"
     * gives "(?iu)[t7][\W_]*[e3][\W_]*[a@4]", which matches "T-3 a".
     */
    private String commonRegex(String input) {
        StringBuilder builder = new StringBuilder();
        String text = input == null ? "" : input.trim();
        builder.append("(?iu)");
        for (int index = 0; index < text.length(); index++) {
            char character = Character.toLowerCase(text.charAt(index));
            if (Character.isWhitespace(character) || character == '-' || character == '_' || character == '.') {
                builder.append("[\\W_]*");
                continue;
            }
            if (index > 0) {
                builder.append("[\\W_]*");
            }
            builder.append(smartCharacterClass(character));
        }
        return builder.toString();
    }

    private String smartCharacterClass(char character) {
        return switch (character) {
            case 'a' -> "[a@4]";
            case 'e' -> "[e3]";
            case 'i' -> "[i1!|]";
            case 'o' -> "[o0]";
            case 's' -> "[s5$]";
            case 't' -> "[t7]";
            // Other characters are quoted so regex metacharacters in the input match literally.
            default -> Pattern.quote(String.valueOf(character));
        };
    }

    /**
     * Compiles only so that bad input throws PatternSyntaxException; the result is discarded.
     */
    private void validateRegex(String expression) {
        Pattern.compile(expression, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }

    /**
     * A failed save is logged, not rethrown, so callers still reload from the in-memory
     * configuration.
     */
    private void saveSentinel() {
        try {
            plugin.getConfigManager().saveSentinelConfig();
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo guardar centinela.yml: " + exception.getMessage());
        }
    }

    /**
     * Without a social-spy.modules section the five built-in ids are used in their listed order;
     * configured keys are normalized and sorted.
     */
    private List<String> socialSpyModules() {
        ConfigurationSection section = config().getConfigurationSection("social-spy.modules");
        if (section == null) {
            return List.of("messages", "commands", "signs", "books", "anvils");
        }
        return section.getKeys(false).stream()
                .map(this::normalizeKey)
                .sorted(Comparator.naturalOrder())
                .toList();
    }

    /**
     * Defaults to true when unset.
     */
    private boolean socialSpyDefault(String moduleId) {
        return config().getBoolean("social-spy.modules." + moduleId + ".default-enabled", true);
    }

    private ItemStack socialSpyItem(Player player, String moduleId) {
        PlayerData data = plugin.getPlayerDataStore().get(player.getUniqueId());
        boolean enabled = data.isSocialSpyModuleEnabled(moduleId, socialSpyDefault(moduleId));
        Material material = enabled ? Material.LIME_DYE : Material.GRAY_DYE;
        String name = (enabled ? "<green>" : "<red>") + moduleId + "</" + (enabled ? "green" : "red") + ">";
        return menuButton(material, name);
    }

    private ItemStack menuButton(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.displayName(MessageParser.parse(plugin, name));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Cuts to maxLength including the "..." suffix: 200 chars at limit 180 become 177 plus "...".
     * A limit of 0 or less disables trimming, and limits under 3 leave "..." alone.
     */
    private String trim(String input, int maxLength) {
        if (input == null) {
            return "";
        }
        if (maxLength > 0 && input.length() > maxLength) {
            return input.substring(0, Math.max(0, maxLength - 3)) + "...";
        }
        return input;
    }

    /**
     * Player message and match are tag-escaped so they render literally instead of being parsed as
     * MiniMessage; source is a config path label and is inserted as is.
     */
    private String formatAlert(String path, Player actor, String moduleId, String message, String source, String match, boolean blocked, int warnings) {
        return string(path, "<red>[Centinela]</red> <yellow>%player%</yellow> <gray>%module%:</gray> <white>%message%</white>")
                .replace("%player%", actor.getName())
                .replace("%uuid%", actor.getUniqueId().toString())
                .replace("%module%", moduleId)
                .replace("%message%", message == null ? "" : MiniMessage.miniMessage().escapeTags(message))
                .replace("%source%", source == null ? "-" : source)
                .replace("%match%", match == null ? "-" : MiniMessage.miniMessage().escapeTags(match))
                .replace("%blocked%", String.valueOf(blocked))
                .replace("%warnings%", String.valueOf(warnings));
    }

    private String string(String path, String fallback) {
        return config().getString(path, fallback);
    }

    /**
     * Reads a per-category override under filters.blacklist.categories.<category>.
     */
    private String categoryString(String category, String key, String fallback) {
        return config().getString("filters.blacklist.categories." + category + "." + key, fallback);
    }

    private int intValue(String path, int fallback) {
        return config().getInt(path, fallback);
    }

    private double doubleValue(String path, double fallback) {
        return config().getDouble(path, fallback);
    }

    /**
     * Trims, lowercases and turns underscores into hyphens; null gives an empty string.
     */
    private String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * Backslash is escaped first so the backslashes added for quotes and line breaks are not
     * doubled.
     */
    private String jsonEscape(String input) {
        if (input == null) {
            return "";
        }
        return input.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    /**
     * Blank messages are dropped; a non-player sender is parsed without a player context.
     */
    private void send(CommandSender sender, String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        Player player = sender instanceof Player playerSender ? playerSender : null;
        sender.sendMessage(MessageParser.parse(plugin, player, message));
    }

    /**
     * Outcome of processChat: when allowed, message is the rewritten text to send; when blocked,
     * it is the text as it stood at the blocking stage.
     */
    public record ChatResult(boolean allowed, String message) {
        public static ChatResult allowed(String message) {
            return new ChatResult(true, message);
        }

        public static ChatResult blocked(String message) {
            return new ChatResult(false, message);
        }
    }

    /**
     * Outcome of processSurface; when allowed, message holds the censored text.
     */
    public record SurfaceResult(boolean allowed, String message) {
        public static SurfaceResult allowed(String message) {
            return new SurfaceResult(true, message);
        }

        public static SurfaceResult blocked(String message) {
            return new SurfaceResult(false, message);
        }
    }

    /**
     * Outcome of processCommand; commandLine may carry a censored payload.
     */
    public record CommandResult(boolean allowed, String commandLine) {
        public static CommandResult passed(String commandLine) {
            return new CommandResult(true, commandLine);
        }

        public static CommandResult blocked(String commandLine) {
            return new CommandResult(false, commandLine);
        }
    }

    /**
     * source is the config path with list position, shown in alerts as %source%.
     */
    private record FilterRule(String category, String source, Pattern pattern) {}

    private record FloodRule(String key, Pattern pattern, String action, String replacement) {}

    private record CommandRule(String key, Pattern pattern, String bypassPermission, String message, List<String> runCommands) {}

    /**
     * Positions count arguments after the root; a negative targetIndex means the command has no
     * target argument.
     */
    private record PrivateMessagePattern(String root, int targetIndex, int messageIndex) {}

    /**
     * matched is the text found in the whitelist-stripped copy of the input.
     */
    private record FilterMatch(String category, String source, String matched) {}

    /**
     * detail is empty when allowed and names the reason when blocked.
     */
    private record CharacterResult(boolean allowed, String message, String detail) {
        static CharacterResult allowed(String message) {
            return new CharacterResult(true, message, "");
        }

        static CharacterResult blocked(String message, String detail) {
            return new CharacterResult(false, message, detail);
        }
    }

    private record TextActionResult(boolean allowed, String message, String detail) {
        static TextActionResult allowed(String message) {
            return new TextActionResult(true, message, "");
        }

        static TextActionResult blocked(String message, String detail) {
            return new TextActionResult(false, message, detail);
        }
    }

    /**
     * detail carries the percentage reached, such as "similarity:92%", when blocked.
     */
    private record SimilarityResult(boolean allowed, String detail) {
        static SimilarityResult passed() { return new SimilarityResult(true, ""); }
        static SimilarityResult blocked(String detail) { return new SimilarityResult(false, detail); }
    }

    private record CommandRuleResult(boolean allowed) {
        static CommandRuleResult passed() { return new CommandRuleResult(true); }
        static CommandRuleResult blocked() { return new CommandRuleResult(false); }
    }

    /**
     * Marks an inventory as the social spy menu and records the UUID of the player it was built
     * for.
     */
    public static final class SocialSpyHolder implements InventoryHolder {
        private final UUID owner;
        private Inventory inventory;

        private SocialSpyHolder(UUID owner) {
            this.owner = owner;
        }

        public UUID owner() {
            return owner;
        }

        private void attach(Inventory inventory) {
            this.inventory = inventory;
        }

        @Override
        public @NotNull Inventory getInventory() {
            // Before attach, returns a fresh empty 9-slot inventory rather than null, as the
            // NotNull contract requires.
            return inventory == null ? AxoChat.getInstance().getServer().createInventory(this, 9) : inventory;
        }
    }
}
