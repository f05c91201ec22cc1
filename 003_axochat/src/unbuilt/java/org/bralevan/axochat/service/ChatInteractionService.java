/*
 * Adds hover text, a click action and a shift-click insertion to a chat component, chosen per
 * Target: player name, prefix or message. reload reads one rule per target from config and
 * publishes them as an immutable map. decorate then applies the parts of the matching rule. Hover,
 * click value and insertion are rendered with both sender and receiver, so the result can differ
 * for each receiver.
 */
package org.bralevan.axochat.service;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class ChatInteractionService {

    private final AxoChat plugin;
    /**
     * Before the first reload, enabled is false and there are no rules, so decorate returns the
     * base component unchanged.
     */
    private volatile boolean enabled;
    private volatile Map<Target, InteractionRule> rules = Map.of();

    public ChatInteractionService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Rules are built into an EnumMap first and then published in one assignment, so decorate
     * never sees a half-loaded set.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfigManager().getConfig();
        enabled = config.getBoolean("chat-interactions.enabled", true);

        EnumMap<Target, InteractionRule> loaded = new EnumMap<>(Target.class);
        for (Target target : Target.values()) {
            InteractionRule rule = readRule(config, target);
            if (rule != null) {
                loaded.put(target, rule);
            }
        }
        rules = Map.copyOf(loaded);
    }

    /**
     * A null base gives an empty component. Hover, click and insertion are each added only when
     * their rendered value is non-empty.
     */
    public Component decorate(Target target, Player sender, Player receiver, Component base) {
        if (base == null) {
            return Component.empty();
        }
        if (!enabled) {
            return base;
        }

        InteractionRule rule = rules.get(target);
        if (rule == null || !rule.enabled()) {
            return base;
        }

        Component result = base;
        Component hover = buildHover(rule, sender, receiver);
        if (!hover.equals(Component.empty())) {
            result = result.hoverEvent(HoverEvent.showText(hover));
        }
        ClickEvent clickEvent = buildClick(rule, sender, receiver);
        if (clickEvent != null) {
            result = result.clickEvent(clickEvent);
        }
        String insertion = MessageParser.renderPlain(plugin, sender, receiver, rule.insertion());
        if (insertion != null && !insertion.isBlank()) {
            result = result.insertion(insertion);
        }
        return result;
    }

    /**
     * A rule's own section takes precedence. Inside a section, enabled defaults to false.
     */
    private InteractionRule readRule(FileConfiguration config, Target target) {
        ConfigurationSection section = config.getConfigurationSection("chat-interactions." + target.path());
        if (section != null) {
            boolean enabled = section.getBoolean("enabled", false);
            List<String> hover = section.getStringList("hover");
            String action = section.getString("click.action", "none");
            String value = section.getString("click.value", "");
            String insertion = section.getString("insertion", "");
            return new InteractionRule(enabled, hover, action, value, insertion);
        }

        // Prefix and message have no fallback, so without a section they get no rule.
        if (target != Target.PLAYER_NAME) {
            return null;
        }
        // Without its own section, the player name falls back to the older hover-chat settings
        boolean legacyEnabled = config.getBoolean("hover-chat.enabled", true);
        List<String> legacyLines = config.getStringList("hover-chat.lines");
        if (legacyLines.isEmpty()) {
            // "lines" is preferred, and "hover" is used only when it is empty. The fallback rule
            // never has a click or an insertion.
            legacyLines = config.getStringList("hover-chat.hover");
        }
        return new InteractionRule(legacyEnabled, legacyLines, "none", "", "");
    }

    private Component buildHover(InteractionRule rule, Player sender, Player receiver) {
        if (rule.hover().isEmpty()) {
            return Component.empty();
        }
        return MessageParser.parse(plugin, sender, receiver, String.join("\n", rule.hover()));
    }

    private ClickEvent buildClick(InteractionRule rule, Player sender, Player receiver) {
        // The value is rendered before the action is checked. A blank value or the action "none"
        // gives no click. The action is trimmed and lowercased, so " Run " becomes "run".
        String action = normalizeAction(rule.clickAction());
        String value = MessageParser.renderPlain(plugin, sender, receiver, rule.clickValue());
        if (action.equals("none") || value.isBlank()) {
            return null;
        }

        return switch (action) {
            case "run", "run_command", "execute", "execute_command" -> ClickEvent.runCommand(value);
            case "suggest", "suggest_command" -> ClickEvent.suggestCommand(value);
            case "open", "open_url", "url" -> ClickEvent.openUrl(value);
            case "copy", "copy_to_clipboard" -> ClickEvent.copyToClipboard(value);
            case "file", "open_file" -> ClickEvent.openFile(value);
            // Unrecognised action names produce no click event.
            default -> null;
        };
    }

    private String normalizeAction(String raw) {
        return raw == null ? "none" : raw.trim().toLowerCase(Locale.ROOT);
    }

    public enum Target {
        PLAYER_NAME("player-name"),
        PREFIX("prefix"),
        MESSAGE("message");

        private final String path;

        Target(String path) {
            this.path = path;
        }

        public String path() {
            return path;
        }
    }

    private record InteractionRule(boolean enabled,
                                   List<String> hover,
                                   String clickAction,
                                   String clickValue,
                                   String insertion) {
    }
}
