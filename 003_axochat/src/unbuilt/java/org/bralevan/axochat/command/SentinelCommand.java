/*
 * Runs the moderation command tree and two shortcut commands, choosing the entry point by the Mode
 * the instance was built with. In ROOT mode the first argument picks a handler. AUTOCORRECT and
 * SOCIAL_SPY modes skip that step and pass the arguments straight to their handler, and the same
 * mode split drives tab completion. Each handler checks its permission through has, reads state
 * and message templates from the plugin's SentinelService, and replies through send, so the tag
 * markup goes through MessageParser. Every path returns true, so Bukkit never prints the command's
 * registered usage text.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.sentinel.SentinelService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SentinelCommand implements CommandExecutor, TabCompleter {
    /**
     * Root suggestions for tab completion. The alias "sspy" is accepted by onCommand but is not in
     * this list, so it is never suggested.
     */
    private static final List<String> ROOT = List.of("help", "status", "selftest", "clear", "notify", "spy", "module", "regex", "autocorrect", "socialspy");
    private static final List<String> MODULE_ACTIONS = List.of("list", "enable", "disable", "toggle");
    private static final List<String> REGEX_ACTIONS = List.of("add");
    private static final List<String> REGEX_MODES = List.of("common", "raw");
    /**
     * Suggested for autocorrect. These match the on, off and toggle branches in handleAutocorrect.
     */
    private static final List<String> TOGGLE_STATES = List.of("on", "off", "toggle");

    private final AxoChat plugin;

    /**
     * Fixed at construction and checked first in both onCommand and onTabComplete to pick the
     * entry point.
     */
    private final Mode mode;

    /**
     * Builds the full root command, where the first argument names the subcommand.
     */
    public SentinelCommand(AxoChat plugin) {
        this(plugin, Mode.ROOT);
    }

    public SentinelCommand(AxoChat plugin, Mode mode) {
        this.plugin = plugin;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // In the shortcut modes no subcommand word comes before the state, so the whole argument
        // array goes to the handler unchanged.
        if (mode == Mode.AUTOCORRECT) {
            return handleAutocorrect(sender, args);
        }
        if (mode == Mode.SOCIAL_SPY) {
            // An index of 0 tells the handler its action word is the first argument. Under the
            // root command it is 1, after "socialspy".
            return handleSocialSpy(sender, args, 0);
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }
        // Lowercasing with Locale.ROOT makes "STATUS" and "Status" dispatch alike on any server
        // locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> handleStatus(sender);
            case "selftest" -> handleSelftest(sender);
            case "clear" -> handleClear(sender, args);
            case "notify" -> handleNotify(sender);
            case "spy" -> handleSpy(sender);
            case "module" -> handleModule(sender, args);
            case "regex" -> handleRegex(sender, args);
            // Stripping the subcommand word gives the handler the same arguments it gets in
            // AUTOCORRECT mode: "/centinela autocorrect on" becomes ["on"].
            case "autocorrect" -> handleAutocorrect(sender, dropFirst(args));
            // Passes index 1 instead of copying, so the handler skips the subcommand word itself.
            case "socialspy", "sspy" -> handleSocialSpy(sender, args, 1);
            // An unknown subcommand shows help rather than an error.
            default -> {
                sendHelp(sender);
                yield true;
            }
        };
    }

    /**
     * Reports the active flag, the compiled rule count, the error count and each module's ON/OFF
     * state, then lists error details. The count is always the full total, but only the first five
     * messages are listed: with 12 errors it shows "12" and five lines.
     */
    private boolean handleStatus(CommandSender sender) {
        if (!has(sender, "axochat.sentinel.status")) {
            noPermission(sender);
            return true;
        }
        SentinelService service = plugin.getSentinelService();
        send(sender, "<gold>Centinela</gold> <gray>activo:</gray> <yellow>" + service.isActive() + "</yellow>");
        send(sender, "<gray>Reglas compiladas:</gray> <yellow>" + service.compiledRuleCount() + "</yellow>");
        List<String> errors = service.compileErrors();
        send(sender, "<gray>Errores de filtros:</gray> <yellow>" + errors.size() + "</yellow>");
        for (String module : service.moduleIds()) {
            send(sender, "<dark_gray>-</dark_gray> <gray>" + module + ":</gray> " + (service.moduleEnabled(module) ? "<green>ON</green>" : "<red>OFF</red>"));
        }
        if (!errors.isEmpty()) {
            send(sender, "<red>Errores:</red>");
            for (String error : errors.stream().limit(5).toList()) {
                send(sender, "<dark_gray>-</dark_gray> <gray>" + error + "</gray>");
            }
        }
        return true;
    }

    /**
     * Sends the configured self-test text to chat. Players also get a second text on the action
     * bar, so both channels are exercised, while the console only gets the chat line.
     */
    private boolean handleSelftest(CommandSender sender) {
        if (!has(sender, "axochat.sentinel.selftest")) {
            noPermission(sender);
            return true;
        }
        send(sender, plugin.getSentinelService().config().getString("messages.selftest", "<green>Centinela puede enviar mensajes correctamente.</green>"));
        if (sender instanceof Player player) {
            player.sendActionBar(MessageParser.parse(plugin, player, plugin.getSentinelService().config().getString("messages.selftest-actionbar", "<yellow>Actionbar de Centinela OK</yellow>")));
        }
        return true;
    }

    /**
     * Pushes blank lines at every online player without a bypass permission, then shows them a
     * notice. Text after "clear" becomes the reason, otherwise the configured default is used.
     */
    private boolean handleClear(CommandSender sender, String[] args) {
        if (!has(sender, "axochat.sentinel.clear")) {
            noPermission(sender);
            return true;
        }
        String reason = args.length > 1 ? join(args, 1) : plugin.getSentinelService().config().getString("chat-snapshot.default-reason", "Sin razon");
        // Math.max keeps at least one blank line even if the configured count is 0 or negative.
        int lines = Math.max(1, plugin.getSentinelService().config().getInt("chat-snapshot.clear-lines", 100));
        int cleared = 0;
        int bypassed = 0;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Holding either node is enough to keep the current view. These players are counted
            // and, unless disabled in config, told that a clear happened, but they get no blank
            // lines.
            if (player.hasPermission("axochat.clear.bypass") || player.hasPermission("axochat.sentinel.clear.bypass")) {
                bypassed++;
                if (plugin.getSentinelService().config().getBoolean("chat-snapshot.notify-bypassed", true)) {
                    send(player, plugin.getSentinelService().config().getString("messages.clear-bypass", "<gray>El chat fue limpiado, pero tu vista se conservo.</gray>")
                        .replace("%reason%", reason)
                        .replace("%player%", sender.getName()));
                }
                continue;
            }
            for (int index = 0; index < lines; index++) {
                player.sendMessage("");
            }
            // Sent after the blank lines so the notice lands below the cleared area.
            send(player, plugin.getSentinelService().config().getString("messages.clear", "<yellow>Chat limpiado por %player%. Razon: %reason%</yellow>").replace("%reason%", reason).replace("%player%", sender.getName()));
            cleared++;
        }
        // The summary goes to the sender, console included. For example, 10 online players with 2
        // bypassing gives cleared 8 and bypass 2.
        send(sender, plugin.getSentinelService().config().getString("messages.clear-summary", "<green>Chat limpiado. Afectados: %cleared%, bypass: %bypassed%.</green>")
            .replace("%reason%", reason)
            .replace("%player%", sender.getName())
            .replace("%cleared%", String.valueOf(cleared))
            .replace("%bypassed%", String.valueOf(bypassed)));
        return true;
    }

    /**
     * The permission check comes before the player check, so a console without permission gets the
     * no-permission reply, not the players-only notice. The value toggleNotify returns is the new
     * state and picks the message.
     */
    private boolean handleNotify(CommandSender sender) {
        if (!has(sender, "axochat.sentinel.notify")) {
            noPermission(sender);
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        boolean enabled = plugin.getSentinelService().toggleNotify(player);
        send(player, enabled
            ? plugin.getSentinelService().config().getString("messages.notify-on", "<green>Notificaciones de Centinela activadas.</green>")
            : plugin.getSentinelService().config().getString("messages.notify-off", "<yellow>Notificaciones de Centinela desactivadas.</yellow>"));
        return true;
    }

    /**
     * Same flow as handleNotify, but for the moderation spy flag returned by toggleModerationSpy.
     */
    private boolean handleSpy(CommandSender sender) {
        if (!has(sender, "axochat.sentinel.spy")) {
            noPermission(sender);
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        boolean enabled = plugin.getSentinelService().toggleModerationSpy(player);
        send(player, enabled
            ? plugin.getSentinelService().config().getString("messages.spy-on", "<green>Spy de Centinela activado.</green>")
            : plugin.getSentinelService().config().getString("messages.spy-off", "<yellow>Spy de Centinela desactivado.</yellow>"));
        return true;
    }

    /**
     * With no action, or with "list", prints every module's state. Otherwise it expects an action
     * and a module name.
     */
    private boolean handleModule(CommandSender sender, String[] args) {
        if (!has(sender, "axochat.sentinel.module")) {
            noPermission(sender);
            return true;
        }
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
            for (String module : plugin.getSentinelService().moduleIds()) {
                send(sender, "<gray>" + module + ":</gray> " + (plugin.getSentinelService().moduleEnabled(module) ? "<green>ON</green>" : "<red>OFF</red>"));
            }
            return true;
        }
        // An action without a module name shows usage.
        if (args.length < 3) {
            send(sender, "<red>Uso: /centinela module list|enable|disable|toggle <modulo></red>");
            return true;
        }
        // Rejects words outside MODULE_ACTIONS. "list" is excluded here because it was already
        // handled above, which leaves enable, disable and toggle.
        if (!MODULE_ACTIONS.contains(args[1].toLowerCase(Locale.ROOT)) || args[1].equalsIgnoreCase("list")) {
            send(sender, "<red>Uso: /centinela module list|enable|disable|toggle <modulo></red>");
            return true;
        }
        // The current state is read first so toggle can invert it: a module that is ON with
        // "toggle" gets a target of false.
        boolean current = plugin.getSentinelService().moduleEnabled(args[2]);
        boolean target = switch (args[1].toLowerCase(Locale.ROOT)) {
            case "enable" -> true;
            case "disable" -> false;
            case "toggle" -> !current;
            // A switch expression on a String needs a default. The check above has already
            // narrowed the action to the three cases.
            default -> current;
        };
        // A false result is reported as an unknown module name.
        if (!plugin.getSentinelService().setModuleEnabled(args[2], target)) {
            send(sender, "<red>Modulo desconocido: " + args[2] + "</red>");
            return true;
        }
        send(sender, "<green>Modulo " + args[2] + " actualizado a " + (target ? "ON" : "OFF") + ".</green>");
        return true;
    }

    /**
     * Needs at least five arguments: regex, add, category, mode and at least one word of pattern
     * text.
     */
    private boolean handleRegex(CommandSender sender, String[] args) {
        if (!has(sender, "axochat.sentinel.regex")) {
            noPermission(sender);
            return true;
        }
        if (args.length < 5 || !args[1].equalsIgnoreCase("add")) {
            send(sender, "<red>Uso: /centinela regex add <categoria> common|raw <texto|regex></red>");
            return true;
        }
        String mode = args[3].toLowerCase(Locale.ROOT);
        if (!REGEX_MODES.contains(mode)) {
            send(sender, "<red>Modo invalido. Usa common o raw.</red>");
            return true;
        }
        // Only PatternSyntaxException is caught and reported with its message. Any other exception
        // from addRegex is not handled here.
        try {
            // Everything from index 4 is joined with single spaces, so
            // ["regex","add","spam","raw","free","gold"] yields the pattern "free gold". The value
            // shown back is whatever addRegex returns.
            String added = plugin.getSentinelService().addRegex(args[2], mode, join(args, 4));
            send(sender, "<green>Regex agregada:</green> <gray>" + added + "</gray>");
        } catch (PatternSyntaxException exception) {
            send(sender, "<red>Regex invalida:</red> <gray>" + exception.getMessage() + "</gray>");
        }
        return true;
    }

    /**
     * Expects the state word at index 0 in both entry modes. No argument, or "toggle", flips the
     * flag. "on" and "off" set it directly. Any other word shows usage. The value returned by
     * setAutocorrect or toggleAutocorrect is used as the resulting state for the reply.
     */
    private boolean handleAutocorrect(CommandSender sender, String[] args) {
        if (!has(sender, "axochat.sentinel.autocorrect")) {
            noPermission(sender);
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        boolean enabled;
        if (args.length > 0 && args[0].equalsIgnoreCase("on")) {
            enabled = plugin.getSentinelService().setAutocorrect(player, true);
        } else if (args.length > 0 && args[0].equalsIgnoreCase("off")) {
            enabled = plugin.getSentinelService().setAutocorrect(player, false);
        } else if (args.length == 0 || args[0].equalsIgnoreCase("toggle")) {
            enabled = plugin.getSentinelService().toggleAutocorrect(player);
        } else {
            send(player, "<red>Uso: /autocorrect on|off|toggle</red>");
            return true;
        }
        send(player, enabled
            ? plugin.getSentinelService().config().getString("messages.autocorrect-on", "<green>Autocorreccion activada.</green>")
            : plugin.getSentinelService().config().getString("messages.autocorrect-off", "<yellow>Autocorreccion desactivada.</yellow>"));
        return true;
    }

    /**
     * moduleIndex marks where the action word sits. "status" lists lines from the service, "on"
     * and "off" set every module at once, and any other word must be a social-spy module id, which
     * is then toggled.
     */
    private boolean handleSocialSpy(CommandSender sender, String[] args, int moduleIndex) {
        if (!has(sender, "axochat.sentinel.socialspy")) {
            noPermission(sender);
            return true;
        }
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // No action word opens the menu. "/centinela socialspy" has length 1 ≤ 1, and "/socialspy"
        // has length 0 ≤ 0.
        if (args.length <= moduleIndex) {
            plugin.getSentinelService().openSocialSpyMenu(player);
            return true;
        }
        String action = args[moduleIndex].toLowerCase(Locale.ROOT);
        if (action.equals("status")) {
            for (String line : plugin.getSentinelService().socialSpyStatus(player)) {
                send(player, line);
            }
            return true;
        }
        if (action.equals("on")) {
            plugin.getSentinelService().setAllSocialSpy(player, true);
            send(player, plugin.getSentinelService().config().getString("messages.social-spy-all-on", "<green>SocialSpy activado.</green>"));
            return true;
        }
        if (action.equals("off")) {
            plugin.getSentinelService().setAllSocialSpy(player, false);
            send(player, plugin.getSentinelService().config().getString("messages.social-spy-all-off", "<yellow>SocialSpy desactivado.</yellow>"));
            return true;
        }
        // The lookup uses the lowercased word, so only ids in lowercase can match.
        if (!plugin.getSentinelService().socialSpyModuleIds().contains(action)) {
            send(player, "<red>Modulo de SocialSpy desconocido: " + action + "</red>");
            return true;
        }
        boolean enabled = plugin.getSentinelService().toggleSocialSpy(player, action);
        // The new state picks both the config key and its default, and %module% is filled with the
        // lowercased word.
        send(player, plugin.getSentinelService().config().getString(enabled ? "messages.social-spy-module-on" : "messages.social-spy-module-off", enabled ? "<green>SocialSpy %module% activado.</green>" : "<yellow>SocialSpy %module% desactivado.</yellow>")
            .replace("%module%", action));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "<gold>Centinela</gold> <gray>/centinela status|selftest|clear|notify|spy|module|regex|autocorrect|socialspy</gray>");
    }

    /**
     * Returns null after telling a non-player sender it must be a player. Every caller stops when
     * it gets null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        send(sender, "<red>Solo jugadores pueden usar ese comando.</red>");
        return null;
    }

    /**
     * The specific node or either admin node grants access.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("axochat.sentinel.admin") || sender.hasPermission("axochat.admin");
    }

    private void noPermission(CommandSender sender) {
        CommandMessageSupport.sendNoPermissionParsed(sender, plugin);
    }

    /**
     * Passes the Player as the parse context, or null for the console and other non-player
     * senders.
     */
    private void send(CommandSender sender, String raw) {
        Player player = sender instanceof Player playerSender ? playerSender : null;
        sender.sendMessage(MessageParser.parse(plugin, player, raw));
    }

    /**
     * Joins the arguments from start onward with single spaces, adding the space only once the
     * builder has text. A start at or past the end gives "".
     */
    private String join(String[] args, int start) {
        StringBuilder builder = new StringBuilder();
        for (int index = start; index < args.length; index++) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(args[index]);
        }
        return builder.toString();
    }

    /**
     * Returns a new array without the first element. A length of 0 or 1 gives an empty array.
     */
    private String[] dropFirst(String[] args) {
        if (args.length <= 1) {
            return new String[0];
        }
        String[] result = new String[args.length - 1];
        System.arraycopy(args, 1, result, 0, result.length);
        return result;
    }

    /**
     * Mirrors the dispatch positions: slot 1 is the subcommand, slot 2 is the module, regex or
     * autocorrect action, slot 3 is the module id, and slot 4 is the regex mode. Other slots, such
     * as the regex category, get an empty list, which in Bukkit suppresses the default player-name
     * suggestions that a null return would give.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (mode == Mode.AUTOCORRECT) {
            return filter(TOGGLE_STATES, args.length == 0 ? "" : args[0]);
        }
        if (mode == Mode.SOCIAL_SPY) {
            // Rebuilt on each call, so the current module ids from the service follow the fixed
            // actions.
            List<String> values = new ArrayList<>(List.of("status", "on", "off"));
            values.addAll(plugin.getSentinelService().socialSpyModuleIds());
            return filter(values, args.length == 0 ? "" : args[0]);
        }
        if (args.length == 1) {
            return filter(ROOT, args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("module")) {
            return filter(MODULE_ACTIONS, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("module")) {
            return filter(plugin.getSentinelService().moduleIds(), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("regex")) {
            return filter(REGEX_ACTIONS, args[1]);
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("regex")) {
            return filter(REGEX_MODES, args[3]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("autocorrect")) {
            return filter(TOGGLE_STATES, args[1]);
        }
        return List.of();
    }

    /**
     * Case-insensitive prefix match, so "MO" matches "module". A null prefix matches everything.
     * The result is an unmodifiable list from Stream.toList.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).toList();
    }

    /**
     * The three entry points: the full command tree and the two shortcut commands.
     */
    public enum Mode {
        ROOT,
        AUTOCORRECT,
        SOCIAL_SPY
    }

}
