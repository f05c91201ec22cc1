/*
 * Adds a per-player hover tooltip, and possibly a click action, to a player's name component.
 * reload() reads the enable flag and the configured lines into one template string. Each render
 * parses that template for the given player through MessageParser, pulls out the first click event
 * it finds, and strips click events from the hover text. applyToPlayerName then attaches the hover
 * and the click event to the name.
 */
package org.bralevan.axochat.service;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;

public final class HoverChatService {

    private final AxoChat plugin;
    private volatile boolean enabled;
    private volatile int configuredLineCount;
    private volatile String hoverTemplate = "";

    public HoverChatService(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // The flag defaults to true, and the hover-messages module must also be on for anything to
        // render.
        enabled = plugin.getConfigManager().getConfig().getBoolean("hover-chat.enabled", true);
        List<String> lines = plugin.getConfigManager().getConfig().getStringList("hover-chat.lines");
        // hover-chat.hover is read only when hover-chat.lines is empty or absent.
        if (lines.isEmpty()) {
            lines = plugin.getConfigManager().getConfig().getStringList("hover-chat.hover");
        }
        configuredLineCount = lines.size();
        // Lines are joined with newlines, so three configured lines render as a three-line
        // tooltip.
        hoverTemplate = lines.isEmpty() ? "" : String.join("\n", lines);
    }

    public Component build(Player player) {
        return buildRender(player).hover();
    }

    public Component applyToPlayerName(Player player, Component playerNameComponent) {
        // With no player or no axochat.hover permission, the name is returned as given; a null
        // name becomes an empty component.
        if (playerNameComponent == null || player == null || !player.hasPermission("axochat.hover")) {
            return playerNameComponent == null ? Component.empty() : playerNameComponent;
        }

        HoverChatRender render = buildRender(player);
        Component result = playerNameComponent;
        // An empty render adds no hover event, so the name never shows an empty tooltip.
        if (!render.hover().equals(Component.empty())) {
            result = result.hoverEvent(HoverEvent.showText(render.hover()));
        }
        if (render.clickEvent() != null) {
            result = result.clickEvent(render.clickEvent());
        }
        return result;
    }

    public HoverChatRender buildRender(Player player) {
        if (!isEnabled()) {
            return HoverChatRender.empty();
        }
        if (hoverTemplate.isBlank()) {
            return HoverChatRender.empty();
        }

        // Parsing happens on every call with the given player, and nothing is cached between
        // calls.
        Component parsed = MessageParser.parse(plugin, player, hoverTemplate);
        // A click event inside the hover text is moved onto the name itself
        ClickEvent clickEvent = findClickEvent(parsed);
        // Stripping runs only when a click event was found, so a hover without one is used exactly
        // as parsed.
        Component hover = clickEvent == null ? parsed : stripClickEvents(parsed);
        return new HoverChatRender(hover, clickEvent);
    }

    public int getConfiguredLineCount() {
        return configuredLineCount;
    }

    private boolean isEnabled() {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().isModuleEnabled("hover-messages")
                && enabled;
    }

    /**
     * Depth-first search that checks a parent before its children and the children in order, so
     * the outermost, leftmost click event is returned.
     */
    private ClickEvent findClickEvent(Component component) {
        if (component == null) {
            return null;
        }

        ClickEvent clickEvent = component.clickEvent();
        if (clickEvent != null) {
            return clickEvent;
        }

        for (Component child : component.children()) {
            ClickEvent childClickEvent = findClickEvent(child);
            if (childClickEvent != null) {
                return childClickEvent;
            }
        }

        return null;
    }

    /**
     * Adventure components are immutable, so each node is rebuilt with its click event cleared and
     * its children stripped, and the parsed original is left unchanged.
     */
    private Component stripClickEvents(Component component) {
        if (component == null) {
            return Component.empty();
        }

        List<Component> children = component.children();
        List<Component> strippedChildren = new ArrayList<>(children.size());
        for (Component child : children) {
            strippedChildren.add(stripClickEvents(child));
        }

        return component.clickEvent(null).children(strippedChildren);
    }

    public record HoverChatRender(Component hover, ClickEvent clickEvent) {

        /**
         * Used for both the disabled case and the blank-template case.
         */
        private static HoverChatRender empty() {
            return new HoverChatRender(Component.empty(), null);
        }
    }
}
