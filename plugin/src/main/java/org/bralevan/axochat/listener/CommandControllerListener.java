/*
 * Applies configurable command rules. For each command a player sends, the rules under
 * command-controller.rules are checked in key order, and the first rule whose pattern matches and
 * whose permissions apply decides the outcome. A matching rule may enforce a per-player cooldown,
 * cancel the command, send a message and queue console commands. Cooldown times are kept in one
 * concurrent map shared by all rules and keyed by player and rule.
 */
package org.bralevan.axochat.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public final class CommandControllerListener implements Listener {
    private final AxoChat plugin;
    /**
     * Maps "uuid:ruleKey" to the millisecond time of the last allowed use; blocked attempts do not
     * update it.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public CommandControllerListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getModuleManager().isModuleEnabled("command-controller")) return;

        Player player = event.getPlayer();
        ConfigurationSection rules = plugin.getConfigManager().getConfig().getConfigurationSection("command-controller.rules");
        if (rules == null) return;

        String commandLine = event.getMessage();
        for (String key : rules.getKeys(false)) {
            ConfigurationSection rule = rules.getConfigurationSection(key);
            if (rule == null || !rule.getBoolean("enabled", true)) continue;

            String bypassPermission = rule.getString("bypass-permission", "");
            // A player with the rule's bypass permission skips only this rule, so later rules can
            // still match.
            if (bypassPermission != null && !bypassPermission.isBlank() && player.hasPermission(bypassPermission)) continue;

            String requiredPermission = rule.getString("require-permission", "");
            // A rule with a required permission applies only to players who hold it; anyone else
            // falls through to the next rule.
            if (requiredPermission != null && !requiredPermission.isBlank() && !player.hasPermission(requiredPermission)) continue;

            Pattern pattern;
            try {
                // The pattern is compiled from the current config on every command. Matching
                // ignores case and uses find, so it can hit anywhere in the full command line,
                // leading slash included.
                pattern = Pattern.compile(rule.getString("pattern", "$^"), Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException exception) {
                plugin.getLogger().warning("[AxoChat CommandController] Regex invalido en " + key + ": " + exception.getMessage());
                // An invalid regex is logged and its rule is skipped, and processing moves on to
                // the next rule.
                continue;
            }
            if (!pattern.matcher(commandLine).find()) continue;

            // A cooldown block cancels the command even when the rule's cancel flag is false, and
            // it ends processing.
            if (!passesCooldown(player.getUniqueId(), key, rule.getDouble("cooldown-seconds", 0.0))) {
                event.setCancelled(true);
                send(player, rule.getString("cooldown-message",
                        "<red>Espera antes de usar ese comando otra vez.</red>"));
                return;
            }

            // Because cancel defaults to true, a rule that should only send a message must set it
            // to false to let the command run.
            if (rule.getBoolean("cancel", true)) event.setCancelled(true);

            String message = rule.getString("message", "");
            if (message != null && !message.isBlank()) {
                send(player, message.replace("%command%", commandLine));
            }

            for (String action : rule.getStringList("run-commands")) {
                plugin.getSchedulerAdapter().run(() -> plugin.getServer().dispatchCommand(
                        plugin.getServer().getConsoleSender(),
                        action.replace("%player%", player.getName()).replace("%command%", commandLine)
                ));
            }
            // Only the first matching rule acts, and later rules are not consulted.
            return;
        }
    }

    /**
     * Example: a cooldown of 2.5 gives 2500 ms. A use at 0 is stored, a try at 1000 is refused and
     * leaves the stored time unchanged, and a try at 3000 passes and stores 3000. A cooldown of
     * zero or less always passes without touching the map.
     */
    private boolean passesCooldown(UUID playerId, String ruleKey, double cooldownSeconds) {
        if (cooldownSeconds <= 0.0) return true;

        String identifier = playerId + ":" + ruleKey;
        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (cooldownSeconds * 1000.0);
        Long last = cooldowns.get(identifier);
        if (last != null && now - last < cooldownMillis) return false;
        cooldowns.put(identifier, now);
        return true;
    }

    private void send(Player player, String message) {
        player.sendMessage(MessageParser.parse(plugin, player, message));
    }
}
