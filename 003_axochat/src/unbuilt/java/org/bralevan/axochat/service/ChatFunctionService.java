/*
 * Rewrites a chat message by replacing function keys with random placeholder tokens and collecting
 * a map from each token to the component that should appear there. The keys are the mention-all
 * keys, the item placeholder, inventory and ender chest keys, head keys, font-image triggers and
 * regex custom functions. process runs these steps in a fixed order, and each step works on the
 * string left by the step before it. Custom functions therefore see earlier tokens and skip
 * matches that overlap them. reload fills two volatile immutable lists from config, and per-player
 * cooldowns live in one concurrent map shared by mention-all and custom functions.
 */
package org.bralevan.axochat.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class ChatFunctionService {

    /**
     * A token is this prefix, then 32 lowercase hex digits from a UUID with its dashes removed,
     * then a trailing double underscore. TOKEN_PATTERN and token() must keep this same shape.
     */
    private static final String TOKEN_PREFIX = "__AXOCHAT_FUNCTION_COMPONENT_";
    private static final Pattern TOKEN_PATTERN = Pattern.compile(Pattern.quote(TOKEN_PREFIX) + "[0-9a-f]{32}__");
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    private final AxoChat plugin;
    /**
     * Keyed by "playerUUID:action" and holding the epoch millis of the last use that was let
     * through. Entries are overwritten but never removed.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    /**
     * reload replaces this reference as a whole. Readers copy it into a local first, so one pass
     * always works on one consistent list.
     */
    private volatile List<FontImageDefinition> fontImages = List.of();
    private volatile List<CustomFunction> customFunctions = List.of();

    public ChatFunctionService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Until this runs, both lists are empty and the font-image and custom steps return the message
     * unchanged. The other steps read the config on every call.
     */
    public void reload() {
        loadFontImages();
        loadCustomFunctions();
    }

    /**
     * A null input is treated as "". Example: "[item] and [inv]" becomes "<token1> and <token2>",
     * with two map entries in insertion order, because the item step runs before the inventory
     * step.
     */
    public Result process(Player player, String input, ChatChannelService.ChannelDefinition channel) {
        String message = input == null ? "" : input;
        Map<String, Component> components = new LinkedHashMap<>();
        if (!isEnabled()) {
            return new Result(message, components);
        }

        // Mention-all writes its format text straight into the message instead of a token. Later
        // steps, including custom regexes, can still match that text.
        message = applyMentionAll(player, message, channel);

        ComponentInsertion item = applyItem(player, message, channel);
        message = item.message();
        components.putAll(item.components());

        // The supplier registers a view only when a trigger is actually found, so messages without
        // the key register nothing.
        ComponentInsertion inventory = applyViewFunction(player, message, channel, "inventory",
                plugin.getConfigManager().getConfig().getStringList("chat-functions.inventory.keys"),
                () -> plugin.getChatViewService().registerInventory(player));
        message = inventory.message();
        components.putAll(inventory.components());

        ComponentInsertion enderChest = applyViewFunction(player, message, channel, "enderchest",
                plugin.getConfigManager().getConfig().getStringList("chat-functions.enderchest.keys"),
                () -> plugin.getChatViewService().registerEnderChest(player));
        message = enderChest.message();
        components.putAll(enderChest.components());

        ComponentInsertion head = applyHead(player, message, channel);
        message = head.message();
        components.putAll(head.components());

        ComponentInsertion fonts = applyFontImages(player, message, channel);
        message = fonts.message();
        components.putAll(fonts.components());

        ComponentInsertion custom = applyCustomFunctions(player, message, channel);
        message = custom.message();
        components.putAll(custom.components());

        return new Result(message, components);
    }

    private boolean isEnabled() {
        // When there is no module manager, chat functions count as enabled.
        return plugin.getModuleManager() == null || plugin.getModuleManager().isModuleEnabled("chat-functions");
    }

    /**
     * Replaces every occurrence of each key present with the configured format text. It plays the
     * sound once if any key was replaced.
     */
    private String applyMentionAll(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (isDisabled(channel, "mention-all") || !plugin.getConfigManager().getConfig().getBoolean("chat-functions.mention-all.enabled", true)) {
            return message;
        }
        String permission = plugin.getConfigManager().getConfig().getString("chat-functions.mention-all.permission", "axochat.mentionall");
        if (!player.hasPermission(permission)) {
            return message;
        }
        List<String> keys = plugin.getConfigManager().getConfig().getStringList("chat-functions.mention-all.keys");
        if (keys.isEmpty()) {
            // The defaults are used only when the config list is empty.
            keys = List.of("@all", "@everyone");
        }
        boolean matched = false;
        String updated = message;
        for (String key : keys) {
            if (key != null && !key.isBlank() && updated.contains(key)) {
                // The cooldown is checked once per message, on the first matching key
                if (!matched && !passesCooldown(player, "mention-all", plugin.getConfigManager().getConfig().getDouble("chat-functions.mention-all.cooldown-seconds", 30.0))) {
                    player.sendMessage(MessageParser.parse(plugin, player,
                            plugin.getConfigManager().getConfig().getString("chat-functions.messages.cooldown", "<red>Espera antes de usar esa funcion otra vez.</red>")));
                    // At this point matched is false, so the message goes back unchanged, the
                    // sender gets the cooldown notice, and no sound plays.
                    return updated;
                }
                updated = updated.replace(key, plugin.getConfigManager().getConfig().getString("chat-functions.mention-all.format", "<gold>@everyone</gold>"));
                matched = true;
            }
        }
        if (matched) {
            // The sound plays for every online player, once per message, however many keys
            // matched.
            playMentionAllSound();
        }
        return updated;
    }

    /**
     * Every copy of the placeholder gets the same token, so all copies share one component and one
     * registered item view id.
     */
    private ComponentInsertion applyItem(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (isDisabled(channel, "item") || !plugin.getConfigManager().getConfig().getBoolean("item-placeholder.enabled", true)) {
            return ComponentInsertion.plain(message);
        }
        String placeholder = plugin.getConfigManager().getConfig().getString("item-placeholder.placeholder", "[item]");
        if (placeholder == null || placeholder.isBlank() || !message.contains(placeholder)) {
            return ComponentInsertion.plain(message);
        }
        if (!hasFunctionPermission(player, "item-placeholder.permission", "axochat.view.item")) {
            return ComponentInsertion.plain(message);
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // With an empty main hand, the placeholder stays in the message as typed.
        if (item == null || item.getType().isAir()) {
            return ComponentInsertion.plain(message);
        }

        String id = plugin.getChatViewService().registerItem(player, item);
        Component name = itemNameComponent(item);
        String rawFormat = plugin.getConfigManager().getConfig().getString(
                "item-placeholder.format",
                "<color:#55ffff>[%item_name% x%item_amount%]</color>"
        );
        // The amount is substituted as plain text before parsing. The item name is passed as a
        // component for %item_name% rather than being spliced into the format string.
        Component component = MessageParser.parseWithComponents(
                plugin,
                player,
                rawFormat.replace("%item_amount%", String.valueOf(item.getAmount())),
                Map.of("%item_name%", name)
        );
        component = addViewEvents(player, component, "item", id,
                plugin.getConfigManager().getConfig().getStringList("item-placeholder.hover"));

        String token = token();
        return new ComponentInsertion(message.replace(placeholder, token), Map.of(token, component));
    }

    /**
     * For each trigger found, it calls the supplier once to register a new view, builds a
     * component, and replaces all occurrences of that trigger with one token. If two different
     * triggers are both present, the result is two registrations and two tokens.
     */
    private ComponentInsertion applyViewFunction(
            Player player,
            String message,
            ChatChannelService.ChannelDefinition channel,
            String key,
            List<String> triggers,
            IdSupplier supplier
    ) {
        if (isDisabled(channel, key) || !plugin.getConfigManager().getConfig().getBoolean("chat-functions." + key + ".enabled", true)) {
            return ComponentInsertion.plain(message);
        }
        if (!hasFunctionPermission(player, "chat-functions." + key + ".permission", "axochat.view." + key)) {
            return ComponentInsertion.plain(message);
        }

        // Defaults are chosen by key. Any key other than "inventory" gets the ender chest
        // defaults.
        List<String> configured = triggers == null || triggers.isEmpty()
                ? (key.equals("inventory") ? List.of("[inv]", "[inventory]") : List.of("[ender]", "[enderchest]"))
                : triggers;
        boolean changed = false;
        String updated = message;
        Map<String, Component> components = new LinkedHashMap<>();
        for (String trigger : configured) {
            if (trigger == null || trigger.isBlank() || !updated.contains(trigger)) {
                continue;
            }
            changed = true;
            String id = supplier.get();
            String rawName = plugin.getConfigManager().getConfig().getString(
                    "chat-functions." + key + ".format",
                    key.equals("inventory") ? "<aqua>[Inventario]</aqua>" : "<light_purple>[EnderChest]</light_purple>"
            );
            Component component = MessageParser.parse(plugin, player, rawName);
            component = addViewEvents(player, component, key, id,
                    plugin.getConfigManager().getConfig().getStringList("chat-functions." + key + ".hover"));
            String token = token();
            updated = updated.replace(trigger, token);
            components.put(token, component);
        }
        // When no trigger matched, the original message comes back with an empty map.
        return changed ? new ComponentInsertion(updated, components) : ComponentInsertion.plain(message);
    }

    /**
     * For each head trigger found, it builds a player head owned by the sender and registers it as
     * an item view. The click then opens it through the item path.
     */
    private ComponentInsertion applyHead(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (isDisabled(channel, "head") || !plugin.getConfigManager().getConfig().getBoolean("chat-functions.head.enabled", true)) {
            return ComponentInsertion.plain(message);
        }
        if (!hasFunctionPermission(player, "chat-functions.head.permission", "axochat.view.head")) {
            return ComponentInsertion.plain(message);
        }

        List<String> triggers = plugin.getConfigManager().getConfig().getStringList("chat-functions.head.keys");
        if (triggers.isEmpty()) {
            triggers = List.of("[head]");
        }
        boolean changed = false;
        String updated = message;
        Map<String, Component> components = new LinkedHashMap<>();
        for (String trigger : triggers) {
            if (trigger == null || trigger.isBlank() || !updated.contains(trigger)) {
                continue;
            }
            changed = true;
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            // Owner and name are set only when the meta is a SkullMeta. Otherwise a plain head
            // item is registered.
            if (head.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(player);
                meta.displayName(Component.text("Cabeza de " + player.getName()));
                head.setItemMeta(meta);
            }
            String id = plugin.getChatViewService().registerItem(player, head);
            Component component = MessageParser.parse(plugin, player,
                    plugin.getConfigManager().getConfig().getString("chat-functions.head.format", "<gold>[Cabeza]</gold>"));
            component = addViewEvents(player, component, "item", id,
                    plugin.getConfigManager().getConfig().getStringList("chat-functions.head.hover"));
            String token = token();
            updated = updated.replace(trigger, token);
            components.put(token, component);
        }
        return changed ? new ComponentInsertion(updated, components) : ComponentInsertion.plain(message);
    }

    private ComponentInsertion applyFontImages(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        // Unlike the other functions, font images are disabled unless the config enables them.
        if (isDisabled(channel, "font-images") || !plugin.getConfigManager().getConfig().getBoolean("chat-functions.font-images.enabled", false)) {
            return ComponentInsertion.plain(message);
        }
        List<FontImageDefinition> images = fontImages;
        if (images.isEmpty()) {
            return ComponentInsertion.plain(message);
        }

        String updated = message;
        boolean changed = false;
        Map<String, Component> components = new LinkedHashMap<>();
        for (FontImageDefinition image : images) {
            if (!updated.contains(image.trigger())) {
                continue;
            }
            // A blank or null permission lets anyone use the image. Without the permission, the
            // trigger stays as typed text.
            if (image.permission() == null || image.permission().isBlank() || player.hasPermission(image.permission())) {
                changed = true;
                // The image text is wrapped in a font tag with the configured font and then
                // parsed.
                String raw = "<font:" + image.font() + ">" + image.text() + "</font>";
                Component component = MessageParser.parse(plugin, player, raw);
                String token = token();
                updated = updated.replace(image.trigger(), token);
                components.put(token, component);
            }
        }
        return changed ? new ComponentInsertion(updated, components) : ComponentInsertion.plain(message);
    }

    /**
     * There is no config toggle here, only the per-channel switch. Each function runs its regex
     * over the text left by the functions before it.
     */
    private ComponentInsertion applyCustomFunctions(Player player, String message, ChatChannelService.ChannelDefinition channel) {
        if (isDisabled(channel, "custom-functions")) {
            return ComponentInsertion.plain(message);
        }
        List<CustomFunction> functions = customFunctions;
        if (functions.isEmpty()) {
            return ComponentInsertion.plain(message);
        }

        String updated = message;
        boolean changed = false;
        Map<String, Component> components = new LinkedHashMap<>();
        for (CustomFunction function : functions) {
            if (function.permission() != null && !function.permission().isBlank() && !player.hasPermission(function.permission())) {
                continue;
            }

            Matcher matcher = function.pattern().matcher(updated);
            // appendReplacement builds the new text in this buffer. It copies any skipped
            // stretches, including token-overlapping matches, when the next replacement or
            // appendTail is made.
            StringBuffer buffer = new StringBuffer();
            boolean local = false;
            while (matcher.find()) {
                // Matches touching tokens from earlier steps are left as they are
                if (overlapsToken(updated, matcher.start(), matcher.end())) {
                    continue;
                }
                // The cooldown only gates the first match of a message
                if (!local && function.cooldownSeconds() > 0 && !passesCooldown(player, "custom:" + function.key(), function.cooldownSeconds())) {
                    // When the cooldown fails on the first usable match, local stays false.
                    // Nothing of this function is applied, and later functions still run.
                    break;
                }
                local = true;
                changed = true;
                String match = matcher.group();
                Component component = MessageParser.parseWithComponents(
                        plugin,
                        player,
                        function.display(),
                        Map.of("%match%", Component.text(match))
                );
                component = applyCustomEvents(player, component, function, match);
                String token = token();
                // Tokens contain no "$" or "\". Quoting still keeps appendReplacement from reading
                // the token as group references.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(token));
                components.put(token, component);
            }
            // The text is rebuilt only if something was replaced. Otherwise the buffer holds only
            // a partial copy.
            if (local) {
                matcher.appendTail(buffer);
                updated = buffer.toString();
            }
        }
        return changed ? new ComponentInsertion(updated, components) : ComponentInsertion.plain(message);
    }

    /**
     * Hover lines are joined with newlines, and %match% is supplied as a plain text component. In
     * the click value, %match% is replaced by the raw matched text.
     */
    private Component applyCustomEvents(Player player, Component component, CustomFunction function, String match) {
        if (!function.hover().isEmpty()) {
            component = component.hoverEvent(HoverEvent.showText(MessageParser.parseWithComponents(
                    plugin,
                    player,
                    String.join("\n", function.hover()),
                    Map.of("%match%", Component.text(match))
            )));
        }

        // Action names are case-insensitive. The default "none" and any unknown name fall to null,
        // so no click is added.
        String action = function.clickAction().toLowerCase(Locale.ROOT);
        String value = function.clickValue().replace("%match%", match);
        ClickEvent click = switch (action) {
            case "run", "run_command" -> ClickEvent.runCommand(value);
            case "suggest", "suggest_command" -> ClickEvent.suggestCommand(value);
            case "url", "open_url" -> ClickEvent.openUrl(value);
            case "copy", "copy_to_clipboard" -> ClickEvent.copyToClipboard(value);
            default -> null;
        };
        if (click != null) {
            component = component.clickEvent(click);
        }
        return component;
    }

    /**
     * The trigger defaults to the key wrapped in colons, so key "heart" gives ":heart:". Entries
     * with a blank font or text are dropped without a warning.
     */
    private void loadFontImages() {
        ConfigurationSection section = plugin.getConfigManager().getConfig().getConfigurationSection("chat-functions.font-images.images");
        if (section == null) {
            fontImages = List.of();
            return;
        }
        List<FontImageDefinition> loaded = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection image = section.getConfigurationSection(key);
            if (image == null || !image.getBoolean("enabled", true)) {
                continue;
            }
            String trigger = image.getString("trigger", ":" + key + ":");
            String font = image.getString("font", "");
            String text = image.getString("text", "");
            if (trigger != null && !trigger.isBlank() && !font.isBlank() && !text.isBlank()) {
                loaded.add(new FontImageDefinition(trigger, font, text, image.getString("permission", "")));
            }
        }
        fontImages = List.copyOf(loaded);
    }

    /**
     * Each enabled entry becomes a compiled CustomFunction.
     */
    private void loadCustomFunctions() {
        ConfigurationSection section = plugin.getConfigManager().getConfig().getConfigurationSection("chat-functions.custom");
        if (section == null) {
            customFunctions = List.of();
            return;
        }
        List<CustomFunction> loaded = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection function = section.getConfigurationSection(key);
            if (function == null || !function.getBoolean("enabled", true)) {
                continue;
            }
            String patternText = function.getString("pattern", "$^");
            try {
                loaded.add(new CustomFunction(
                        key,
                        Pattern.compile(patternText),
                        function.getString("display", "%match%"),
                        List.copyOf(function.getStringList("hover")),
                        function.getString("click.action", "none"),
                        function.getString("click.value", ""),
                        function.getString("permission", ""),
                        function.getDouble("cooldown-seconds", 0.0)
                ));
            } catch (PatternSyntaxException exception) {
                // An invalid regex is logged and only that entry is skipped. The others still
                // load.
                plugin.getLogger().warning("[AxoChat Functions] Patron invalido en " + key + ": " + exception.getMessage());
            }
        }
        customFunctions = List.copyOf(loaded);
    }

    /**
     * Clicking runs "/axoview <kind> <id>". When no hover lines are configured, a default line is
     * used, and %id% is replaced in whatever lines apply.
     */
    private Component addViewEvents(Player player, Component component, String kind, String id, List<String> hoverLines) {
        component = component.clickEvent(ClickEvent.runCommand("/axoview " + kind + " " + id));
        if (hoverLines == null || hoverLines.isEmpty()) {
            hoverLines = List.of("<gray>Click para abrir.</gray>");
        }
        String hover = String.join("\n", hoverLines).replace("%id%", id);
        return component.hoverEvent(HoverEvent.showText(MessageParser.parse(plugin, player, hover)));
    }

    /**
     * A null or blank configured permission means no check.
     */
    private boolean hasFunctionPermission(Player player, String path, String fallback) {
        String permission = plugin.getConfigManager().getConfig().getString(path, fallback);
        return permission == null || permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * The check passes outright for zero or negative seconds, or when the player has the bypass
     * permission. Example: 30.0 seconds becomes 30000 ms. A use 29000 ms after the last accepted
     * one is refused, and because only passing uses store a time, refused attempts don't extend
     * the wait.
     */
    private boolean passesCooldown(Player player, String action, double seconds) {
        if (seconds <= 0 || player.hasPermission("axochat.functions.bypasscooldown")) {
            return true;
        }
        String key = player.getUniqueId() + ":" + action;
        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (seconds * 1000L);
        Long last = cooldowns.get(key);
        if (last != null && now - last < cooldownMillis) {
            return false;
        }
        cooldowns.put(key, now);
        return true;
    }

    private boolean isDisabled(ChatChannelService.ChannelDefinition channel, String function) {
        // Without a channel service, no function is disabled per channel.
        return plugin.getChatChannelService() != null && plugin.getChatChannelService().isFunctionDisabled(channel, function);
    }

    private void playMentionAllSound() {
        String raw = plugin.getConfigManager().getConfig().getString("chat-functions.mention-all.sound", "ENTITY_EXPERIENCE_ORB_PICKUP");
        Sound sound;
        try {
            // An unknown sound name makes the method return without playing anything.
            sound = Sound.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return;
        }
        for (Player online : plugin.getServer().getOnlinePlayers()) {
            online.playSound(online.getLocation(), sound, 1.0f, 1.0f);
        }
    }

    /**
     * Uses the display name if the meta has one. Otherwise it uses the material name with
     * underscores turned into spaces and lowercased, so DIAMOND_SWORD becomes "diamond sword".
     */
    private Component itemNameComponent(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.displayName() != null ? meta.displayName() : Component.text(item.getType().name().replace("_", " ").toLowerCase(Locale.ROOT));
        }
        return Component.text(item.getType().name().replace("_", " ").toLowerCase(Locale.ROOT));
    }

    private String token() {
        return TOKEN_PREFIX + UUID.randomUUID().toString().replace("-", "") + "__";
    }

    /**
     * Rescans the whole text for tokens and tests half-open ranges. Example: a match over [5,10)
     * and a token over [8,50) overlap, because 8 < 10 and 5 < 50.
     */
    private boolean overlapsToken(String text, int start, int end) {
        Matcher tokens = TOKEN_PATTERN.matcher(text);
        while (tokens.find()) {
            if (tokens.start() < end && start < tokens.end()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Carries the message with its tokens and the token-to-component map for the whole pipeline.
     */
    public record Result(String message, Map<String, Component> components) {
    }

    private record ComponentInsertion(String message, Map<String, Component> components) {
        /**
         * Used by every step that changed nothing: the text as given and an empty map.
         */
        private static ComponentInsertion plain(String message) {
            return new ComponentInsertion(message, Map.of());
        }
    }

    private record FontImageDefinition(String trigger, String font, String text, String permission) {
    }

    private record CustomFunction(
            String key,
            Pattern pattern,
            String display,
            List<String> hover,
            String clickAction,
            String clickValue,
            String permission,
            double cooldownSeconds
    ) {
    }

    /**
     * Lets applyViewFunction put off registering a view until it has found a trigger.
     */
    private interface IdSupplier {
        String get();
    }
}
