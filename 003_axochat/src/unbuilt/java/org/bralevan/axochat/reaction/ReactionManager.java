/*
 * Runs chat reactions: it loads reaction definitions from config, appends clickable reaction
 * buttons to chat messages, spots trigger text in raw chat, and shows a floating text entity above
 * the reacting player. reload() fills the settings and lookup maps, so the other methods depend on
 * it having run. A reaction request goes through react or handleChatReaction into tryShowReaction,
 * which checks permission, restriction and a cooldown kept in the player's persistent data. It
 * then schedules showReaction on the player's scheduler. showReaction spawns the entity, records
 * it in activeReactions under the player's UUID, and starts a follow timer and a removal timer.
 * clearReaction(UUID) cancels both timers and removes the entity, and showReaction calls it before
 * each new reaction.
 */
package org.bralevan.axochat.reaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.utils.TaskWrapper;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public final class ReactionManager {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();

    /**
     * clampHeight applies these bounds, in blocks above the player's feet location, to the global
     * height and to each reaction's offset-y. A configured 3.5 becomes 2.8, and 1.0 becomes 1.8.
     */
    private static final double MIN_HEIGHT = 1.8D;
    private static final double MAX_HEIGHT = 2.8D;
    private static final double DEFAULT_HEIGHT = 2.2D;
    /**
     * This is added after clamping, so a sneaking player's text can sit below MIN_HEIGHT. An
     * offset of 1.8 becomes 1.65.
     */
    private static final double SNEAKING_ADJUSTMENT = -0.15D; // Rebaja un poco al agacharse

    private final AxoChat plugin;
    /**
     * Holds at most one entry per player. It is a concurrent map because the follow timer callback
     * removes entries directly as well as through runAt tasks.
     */
    private final Map<UUID, ActiveReaction> activeReactions = new ConcurrentHashMap<>();
    /**
     * Insertion order follows the config section, and that order sets the order of the chat
     * buttons.
     */
    private final Map<String, ReactionDefinition> reactionsByKey = new LinkedHashMap<>();
    /**
     * Holds lowercase trigger text. A later registration of the same trigger replaces the earlier
     * one. Iteration order decides ties in findReactionInMessage.
     */
    private final Map<String, ReactionDefinition> reactionsByTrigger = new LinkedHashMap<>();

    private boolean enabled;
    private double height;
    private long cooldownMillis;
    private boolean debug;
    private String displayMode;
    private boolean chatButtonsEnabled;
    private String chatButtonsPrefix;
    private String chatButtonsSuffix;
    private String chatButtonsSeparator;
    /**
     * Stays empty until reload() reads the hover lines. An empty list makes buildButtonHover fall
     * back to the display name.
     */
    private List<String> chatButtonsHover = List.of();

    public ReactionManager(final AxoChat plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        FileConfiguration config = this.plugin.getConfigManager().getConfig();
        this.enabled = config.getBoolean("chat-reactions.enabled", true);
        // The older "reactions.height" key is read only when "chat-reactions.display-height" is
        // absent. Either value is clamped into 1.8–2.8.
        this.height = clampHeight(config.getDouble("chat-reactions.display-height", config.getDouble("reactions.height", DEFAULT_HEIGHT)));
        // Seconds are converted to milliseconds, so 3 becomes 3000. A negative value becomes 0,
        // which turns the cooldown check off.
        this.cooldownMillis = Math.max(0L, config.getLong("chat-reactions.cooldown-seconds", 3L) * 1000L);
        this.debug = config.getBoolean("debug.emojis", false);
        // The value is uppercased so that "armor_stand" in config still selects the ArmorStand
        // path in showReaction. Any other value means TextDisplay.
        this.displayMode = config.getString("chat-reactions.display-mode", "TEXT_DISPLAY").toUpperCase(Locale.ROOT);
        this.chatButtonsEnabled = config.getBoolean("chat-reactions.chat-buttons.enabled", true);
        this.chatButtonsPrefix = config.getString("chat-reactions.chat-buttons.prefix", " <dark_gray>[</dark_gray>");
        this.chatButtonsSuffix = config.getString("chat-reactions.chat-buttons.suffix", "<dark_gray>]</dark_gray>");
        this.chatButtonsSeparator = config.getString("chat-reactions.chat-buttons.separator", " ");
        this.chatButtonsHover = config.getStringList("chat-reactions.chat-buttons.hover");

        // The maps are cleared here so that reactions removed from config disappear. Loading comes
        // after the height assignment above because offset-y falls back to this.height.
        this.reactionsByKey.clear();
        this.reactionsByTrigger.clear();
        this.loadReactionDefinitions(config.getConfigurationSection("chat-reactions.reactions"));
    }

    /**
     * Returns base unchanged when reactions or buttons are off, or when no reactions are defined.
     * Otherwise it appends prefix, icons joined by the separator, then the suffix. messageId
     * appears only in the hover text, and the click runs "/react <key>".
     */
    public Component appendReactionControls(final Component base, final String messageId) {
        if (!this.isEnabled() || !this.chatButtonsEnabled || this.reactionsByKey.isEmpty()) {
            return base;
        }

        Component controls = MessageParser.parse(this.plugin, this.chatButtonsPrefix);
        boolean first = true;
        for (ReactionDefinition definition : this.reactionsByKey.values()) {
            if (!first) {
                controls = controls.append(MessageParser.parse(this.plugin, this.chatButtonsSeparator));
            }

            Component icon = MessageParser.parse(this.plugin, definition.getChatIcon())
                    .hoverEvent(HoverEvent.showText(this.buildButtonHover(definition, messageId)))
                    .clickEvent(ClickEvent.runCommand("/react " + definition.getKey()));
            controls = controls.append(icon);
            first = false;
        }

        controls = controls.append(MessageParser.parse(this.plugin, this.chatButtonsSuffix));
        return base.append(controls);
    }

    /**
     * Returns a MiniMessage error string to show the player, or null when the reaction was
     * scheduled or silently skipped.
     */
    public String react(final Player player, final String messageId, final String reactionKey) {
        if (!this.isEnabled()) {
            return "<red>El sistema de reacciones esta desactivado.</red>";
        }

        // The argument may be a key, any registered trigger, or a token the emoji manager can
        // translate.
        ReactionDefinition definition = this.resolveReactionDefinition(reactionKey);
        if (definition == null) {
            return "<red>Esa reaccion no existe.</red>";
        }

        return this.tryShowReaction(player, definition);
    }

    /**
     * Error strings come back only for disabled, null or permission failures. Restricted players
     * and active cooldowns return null and log only in debug mode.
     */
    public String tryShowReaction(final Player player, final ReactionDefinition definition) {
        if (!this.isEnabled()) {
            return "<red>El sistema de reacciones esta desactivado.</red>";
        }
        if (definition == null) {
            return "<red>No existe una reaccion valida para mostrar.</red>";
        }
        if (!player.hasPermission(definition.getPermission())) {
            return "<red>No tienes permiso para usar esa reaccion.</red>";
        }
        if (this.isRestricted(player)) {
            this.debug("Reaccion omitida para " + player.getName() + " por estado restringido.");
            return null;
        }

        long now = System.currentTimeMillis();
        // Players with the bypass permission skip both the check and the timestamp write. With a
        // 3000 ms cooldown and a last use at 10000, a call at 12000 is blocked because 13000 >
        // 12000, while a call at 13000 passes.
        if (this.cooldownMillis > 0L && !player.hasPermission("axochat.reaction.bypasscooldown")) {
            long lastUse = player.getPersistentDataContainer().getOrDefault(this.plugin.getReactionCooldownKey(), PersistentDataType.LONG, 0L);
            if (lastUse + this.cooldownMillis > now) {
                this.debug("Cooldown activo para " + player.getName() + ".");
                return null;
            }
            // The timestamp is written before the reaction is scheduled, so a later spawn failure
            // still uses up the cooldown.
            player.getPersistentDataContainer().set(this.plugin.getReactionCooldownKey(), PersistentDataType.LONG, now);
        }

        // Entity work is done through runAt on the player rather than in the calling thread.
        this.plugin.getSchedulerAdapter().runAt(player, () -> this.showReaction(player, definition));
        return null;
    }

    /**
     * Chat-triggered failures are never sent to the player. A non-null result is only written to
     * the debug log.
     */
    public void handleChatReaction(final Player player, final String rawMessage) {
        ReactionDefinition definition = this.findReactionInMessage(rawMessage);
        if (definition == null) {
            return;
        }

        String result = this.tryShowReaction(player, definition);
        if (result != null) {
            this.debug("No se pudo mostrar la reaccion de chat para " + player.getName() + ": " + result);
        }
    }

    public String getLatestMessageId(final Player player) {
        return this.plugin.getChatMessageRegistry().getLastSeen(player.getUniqueId());
    }

    /**
     * This is a read-only view backed by the key map, so it reflects later reloads.
     */
    public Collection<String> getReactionKeys() {
        return Collections.unmodifiableCollection(this.reactionsByKey.keySet());
    }

    public int getReactionDefinitionCount() {
        return this.reactionsByKey.size();
    }

    public int getActiveReactionCount() {
        return this.activeReactions.size();
    }

    /**
     * Clearing is scheduled on the player through runAt. Null players are ignored.
     */
    public void clearReaction(final Player player) {
        if (player == null) {
            return;
        }
        this.plugin.getSchedulerAdapter().runAt(player, () -> this.clearReaction(player.getUniqueId()));
    }

    public void shutdown() {
        // The keys are copied first because clearReaction removes entries from the map while the
        // loop runs. Cleanup runs directly in the calling thread.
        for (UUID playerId : List.copyOf(this.activeReactions.keySet())) {
            this.clearReaction(playerId);
        }
    }

    /**
     * Both the config flag and the "chat-reactions" module must be on. A null module manager
     * counts as disabled.
     */
    public boolean isEnabled() {
        return this.enabled
                && this.plugin.getModuleManager() != null
                && this.plugin.getModuleManager().isModuleEnabled("chat-reactions");
    }

    /**
     * Each child section becomes one definition keyed by its lowercased name. Keys that differ
     * only by case end with the last one read. A non-section child is logged and skipped.
     */
    private void loadReactionDefinitions(final ConfigurationSection section) {
        if (section == null) {
            this.plugin.getLogger().warning("[AxoChat Reactions] Falta la seccion chat-reactions.reactions en config.yml.");
            return;
        }

        for (String rawKey : section.getKeys(false)) {
            String key = rawKey.toLowerCase(Locale.ROOT);
            ConfigurationSection reactionSection = section.getConfigurationSection(rawKey);
            if (reactionSection == null) {
                this.plugin.getLogger().warning("[AxoChat Reactions] La reaccion '" + rawKey + "' no es una seccion valida.");
                continue;
            }

            // Defaults derive from the key: the chat icon defaults to ":key:" and the permission
            // to "axochat.reaction.key".
            String displayName = reactionSection.getString("display-name", key);
            String chatIcon = reactionSection.getString("chat-icon", ":" + key + ":");
            String permission = reactionSection.getString("permission", "axochat.reaction." + key);
            String textureUrl = reactionSection.getString("texture-url", "");
            String particle = reactionSection.getString("particle", "");
            String sound = reactionSection.getString("sound", "");
            double scale = reactionSection.getDouble("scale", 1.0D);
            // When a reaction has no offset-y, it inherits the global height read in reload().
            double offsetY = reactionSection.getDouble("offset-y", this.height);
            long durationTicks = reactionSection.getLong("duration-ticks", 40L);
            int animationInTicks = reactionSection.getInt("animation-in-ticks", 0);
            int animationOutTicks = reactionSection.getInt("animation-out-ticks", 0);
            String animationStyle = reactionSection.getString("animation-style", "NONE");

            ReactionDefinition definition = new ReactionDefinition(
                    key,
                    displayName,
                    chatIcon,
                    permission,
                    textureUrl,
                    particle,
                    sound,
                    scale,
                    offsetY,
                    durationTicks,
                    animationInTicks,
                    animationOutTicks,
                    animationStyle
            );

            this.reactionsByKey.put(key, definition);
            // Each reaction is reachable by its key, by ":key:", by its icon's plain text and by
            // its listed triggers. Blank results are dropped in registerTrigger.
            this.registerTrigger(key, definition);
            this.registerTrigger(":" + key + ":", definition);
            // The icon's plain text becomes a trigger too. For example, "<gold>+1</gold>"
            // registers "+1".
            this.registerTrigger(this.extractPlainIcon(chatIcon), definition);

            for (String trigger : reactionSection.getStringList("triggers")) {
                this.registerTrigger(trigger, definition);
            }
        }
    }

    /**
     * Null or blank triggers are ignored. Triggers are stored lowercase to match the lowercased
     * lookups.
     */
    private void registerTrigger(final String trigger, final ReactionDefinition definition) {
        if (trigger == null || trigger.isBlank()) {
            return;
        }
        this.reactionsByTrigger.put(trigger.toLowerCase(Locale.ROOT), definition);
    }

    /**
     * With hover lines configured, %reaction_name%, %reaction_key% and %message_id% are replaced
     * in each line. The lines are then joined with newlines and parsed as one component.
     */
    private Component buildButtonHover(final ReactionDefinition definition, final String messageId) {
        if (this.chatButtonsHover.isEmpty()) {
            return MessageParser.parse(this.plugin, "<gold>" + definition.getDisplayName() + "</gold>");
        }

        List<String> resolvedLines = new ArrayList<>(this.chatButtonsHover.size());
        for (String line : this.chatButtonsHover) {
            resolvedLines.add(line
                    .replace("%reaction_name%", definition.getDisplayName())
                    .replace("%reaction_key%", definition.getKey())
                    .replace("%message_id%", messageId == null ? "-" : messageId));
        }

        return MessageParser.parse(this.plugin, String.join("\n", resolvedLines));
    }

    /**
     * Lookup order is exact key, then trigger, then the emoji manager's translation of the
     * original, non-lowercased token. The translation is looked up as a trigger. Null or blank
     * input gives null.
     */
    private ReactionDefinition resolveReactionDefinition(final String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        String normalized = token.toLowerCase(Locale.ROOT);
        ReactionDefinition byKey = this.reactionsByKey.get(normalized);
        if (byKey != null) {
            return byKey;
        }

        ReactionDefinition byTrigger = this.reactionsByTrigger.get(normalized);
        if (byTrigger != null) {
            return byTrigger;
        }

        String translatedEmoji = this.plugin.getEmojiManager().resolveReactionToken(token);
        if (translatedEmoji == null || translatedEmoji.isBlank()) {
            return null;
        }
        return this.reactionsByTrigger.get(translatedEmoji.toLowerCase(Locale.ROOT));
    }

    /**
     * Each trigger is searched as a plain substring of the lowercased message, and the earliest
     * match position wins. In "lol gg", with triggers "gg" and "lol", "lol" wins at index 0.
     */
    private ReactionDefinition findReactionInMessage(final String rawMessage) {
        if (rawMessage == null || rawMessage.isBlank()) {
            return null;
        }

        String normalizedMessage = rawMessage.toLowerCase(Locale.ROOT);
        ReactionDefinition winner = null;
        int firstIndex = Integer.MAX_VALUE;

        for (Map.Entry<String, ReactionDefinition> entry : this.reactionsByTrigger.entrySet()) {
            int index = normalizedMessage.indexOf(entry.getKey());
            // The strict comparison means that on equal positions the trigger registered first
            // keeps the win.
            if (index >= 0 && index < firstIndex) {
                firstIndex = index;
                winner = entry.getValue();
            }
        }

        if (winner != null) {
            return winner;
        }

        // Only when no trigger text appears does this fall back to the emoji manager's first match
        // in the raw message. Its emoji is lowercased and looked up as a trigger.
        String translatedEmoji = this.plugin.getEmojiManager().findFirstMatch(rawMessage)
                .map(match -> match.emoji().toLowerCase(Locale.ROOT))
                .orElse(null);
        if (translatedEmoji == null) {
            return null;
        }

        return this.reactionsByTrigger.get(translatedEmoji);
    }

    /**
     * Parses the icon with MiniMessage directly, drops all styling, and trims. A null or blank
     * icon gives an empty string.
     */
    private String extractPlainIcon(final String chatIcon) {
        if (chatIcon == null || chatIcon.isBlank()) {
            return "";
        }
        return PLAIN_TEXT.serialize(MINI_MESSAGE.deserialize(chatIcon)).trim();
    }

    private void showReaction(final Player player, final ReactionDefinition definition) {
        // The player's previous reaction is removed first, which keeps at most one reaction per
        // player.
        this.clearReaction(player.getUniqueId());

        String displayText = this.extractPlainIcon(definition.getChatIcon());
        // An icon with no visible text, such as markup only, falls back to the display name.
        if (displayText.isBlank()) {
            displayText = definition.getDisplayName();
        }

        Entity entity = "ARMOR_STAND".equals(this.displayMode)
                ? this.spawnArmorStandReaction(player, displayText, definition)
                : this.spawnTextDisplayReaction(player, displayText, definition);
        // When spawning fails, nothing is registered and no sound plays.
        if (entity == null) {
            this.debug("No se pudo crear la entidad de reaccion para " + player.getName() + ".");
            return;
        }

        this.playReactionSound(player, definition);
        ActiveReaction activeReaction = new ActiveReaction(entity);
        // The entry is stored before the first position update and the timers start.
        // updateReactionPosition compares against this entry.
        this.activeReactions.put(player.getUniqueId(), activeReaction);

        this.updateReactionPosition(player, activeReaction, definition);
        this.scheduleFollow(player, activeReaction, definition);
        this.scheduleRemoval(player, activeReaction, definition);

        this.debug("Reaccion mostrada para " + player.getName() + " a altura " + definition.getOffsetY() + ": " + displayText);
    }

    /**
     * Any Throwable during spawning, including a missing TextDisplay type, falls back to an
     * ArmorStand.
     */
    private Entity spawnTextDisplayReaction(final Player player, final String displayText, final ReactionDefinition definition) {
        try {
            Location location = this.computeDisplayLocation(player, definition);
            return location.getWorld().spawn(location, TextDisplay.class, entity -> {
                entity.text(Component.text(displayText));
                // CENTER billboarding turns the text toward each viewer.
                entity.setBillboard(Display.Billboard.CENTER);
                entity.setInterpolationDelay(0);
                entity.setInterpolationDuration(1);
                // Being non-persistent keeps the entity out of chunk saves, so a restart leaves no
                // orphan text.
                entity.setPersistent(false);
                entity.setInvulnerable(true);
                entity.setGravity(false);
                entity.setShadowed(false);
                entity.setSeeThrough(true);
                // Only the scale from the definition is applied. The ArmorStand path ignores
                // scale.
                entity.setTransformation(this.identityTransformation((float) definition.getScale()));
            });
        } catch (Throwable throwable) {
            this.debug("Fallo al crear TextDisplay, se intentara usar ArmorStand: " + throwable.getMessage());
            return this.spawnArmorStandReaction(player, displayText, definition);
        }
    }

    /**
     * Shows the text as the visible custom name of a small, invisible marker stand, with no
     * gravity and no saving.
     */
    private Entity spawnArmorStandReaction(final Player player, final String displayText, final ReactionDefinition definition) {
        Location location = this.computeDisplayLocation(player, definition);
        return location.getWorld().spawn(location, ArmorStand.class, entity -> {
            entity.customName(Component.text(displayText));
            entity.setCustomNameVisible(true);
            entity.setInvisible(true);
            entity.setMarker(true);
            entity.setSmall(true);
            entity.setGravity(false);
            entity.setPersistent(false);
            entity.setInvulnerable(true);
        });
    }

    /**
     * Runs every 50 ms starting at once. The online check happens in the timer callback, and the
     * teleport is handed to the player through runAt. The task is stored so that clearReaction can
     * cancel it.
     */
    private void scheduleFollow(final Player player, final ActiveReaction activeReaction, final ReactionDefinition definition) {
        activeReaction.followTask = this.plugin.getSchedulerAdapter().runTimer(() -> {
            if (!player.isOnline()) {
                this.clearReaction(player.getUniqueId());
                return;
            }
            this.plugin.getSchedulerAdapter().runAt(player, () -> this.updateReactionPosition(player, activeReaction, definition));
        }, 0L, 50L, TimeUnit.MILLISECONDS);
    }

    private void scheduleRemoval(final Player player, final ActiveReaction activeReaction, final ReactionDefinition definition) {
        // Ticks are converted at 50 ms each with a 500 ms floor. 40 ticks gives 2000 ms, and 5
        // ticks gives 250 ms, raised to 500.
        long durationMillis = Math.max(500L, definition.getDurationTicks() * 50L);
        // When a newer reaction replaces this one, showReaction's clearReaction cancels this task
        // first. The removal therefore does not hit the newer entry.
        activeReaction.removeTask = this.plugin.getSchedulerAdapter().runLater(() ->
                this.plugin.getSchedulerAdapter().runAt(player, () -> this.clearReaction(player.getUniqueId())),
                durationMillis,
                TimeUnit.MILLISECONDS);
    }

    private void updateReactionPosition(final Player player, final ActiveReaction activeReaction, final ReactionDefinition definition) {
        // A missing or invalid entity clears the map entry only if it still holds this same
        // instance. A stale follow callback then cannot remove a newer reaction.
        if (activeReaction.entity == null || !activeReaction.entity.isValid()) {
            if (this.activeReactions.get(player.getUniqueId()) == activeReaction) {
                this.clearReaction(player.getUniqueId());
            }
            return;
        }
        activeReaction.entity.teleport(this.computeDisplayLocation(player, definition));
    }

    /**
     * The per-reaction offset is clamped here because load stores it unclamped. The location is
     * cloned before add, which changes the Location in place.
     */
    private Location computeDisplayLocation(final Player player, final ReactionDefinition definition) {
        Location base = player.getLocation().clone();
        double offsetY = this.clampHeight(definition.getOffsetY());
        // A sneaking player with offset 2.2 gets a height of 2.05.
        double adjustedHeight = offsetY + (player.isSneaking() ? SNEAKING_ADJUSTMENT : 0.0D);
        return base.add(0.0D, adjustedHeight, 0.0D);
    }

    /**
     * Builds a transformation with no translation and no rotation, and a uniform scale on all
     * three axes.
     */
    private Transformation identityTransformation(final float scale) {
        return new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new AxisAngle4f(),
                new Vector3f(scale, scale, scale),
                new AxisAngle4f()
        );
    }

    /**
     * Plays at volume and pitch 1 for the reacting player only. A blank sound name plays nothing,
     * and an unresolvable name is logged only in debug mode.
     */
    private void playReactionSound(final Player player, final ReactionDefinition definition) {
        if (definition.getSound() == null || definition.getSound().isBlank()) {
            return;
        }

        Sound sound = this.resolveSound(definition.getSound());
        if (sound == null) {
            this.debug("Sonido de reaccion invalido: " + definition.getSound());
            return;
        }

        player.playSound(player.getLocation(), sound, 1F, 1F);
    }

    /**
     * First tries the name as a namespaced key, with the minecraft namespace implied. Then it
     * matches an enum-style name against sound keys with dots read as underscores:
     * ENTITY_PLAYER_LEVELUP matches minecraft:entity.player.levelup.
     */
    private Sound resolveSound(final String soundName) {
        String normalized = soundName.toLowerCase(Locale.ROOT);
        Sound sound = Registry.SOUNDS.get(NamespacedKey.fromString(normalized));
        if (sound != null) {
            return sound;
        }
        // The fallback scans every registered sound and compares only the key path, so the
        // namespace is ignored.
        for (Sound candidate : Registry.SOUNDS) {
            if (candidate.getKey().getKey().replace('.', '_').equals(normalized)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * remove() is atomic, so when callers race only one of them gets the instance and does the
     * cleanup. Unknown UUIDs do nothing.
     */
    private void clearReaction(final UUID playerId) {
        ActiveReaction activeReaction = this.activeReactions.remove(playerId);
        if (activeReaction == null) {
            return;
        }

        if (activeReaction.followTask != null && !activeReaction.followTask.isCancelled()) {
            activeReaction.followTask.cancel();
        }

        if (activeReaction.removeTask != null && !activeReaction.removeTask.isCancelled()) {
            activeReaction.removeTask.cancel();
        }

        // The entity is removed only while still valid, so an already-despawned entity is skipped.
        if (activeReaction.entity != null && activeReaction.entity.isValid()) {
            activeReaction.entity.remove();
        }
    }

    /**
     * Spectator mode, the invisible flag or an invisibility effect each suppress the reaction.
     */
    private boolean isRestricted(final Player player) {
        return player.getGameMode().name().equalsIgnoreCase("SPECTATOR")
                || player.isInvisible()
                || player.hasPotionEffect(PotionEffectType.INVISIBILITY);
    }

    /**
     * Any change from the configured value is logged in debug mode. For example, 3.0 is reported
     * as adjusted to 2.8.
     */
    private double clampHeight(final double configuredHeight) {
        double clamped = Math.max(MIN_HEIGHT, Math.min(MAX_HEIGHT, configuredHeight));
        if (configuredHeight != clamped) {
            this.debug("Altura de reaccion ajustada automaticamente de " + configuredHeight + " a " + clamped + ".");
        }
        return clamped;
    }

    private void debug(final String message) {
        if (this.debug) {
            this.plugin.getLogger().info("[AxoChat Reactions Debug] " + message);
        }
    }

    /**
     * Links a spawned entity to its two timers. The tasks are assigned after construction by
     * scheduleFollow and scheduleRemoval, so they can be null until then, and clearReaction checks
     * for that.
     */
    private static final class ActiveReaction {
        private final Entity entity;
        private TaskWrapper followTask;
        private TaskWrapper removeTask;

        private ActiveReaction(final Entity entity) {
            this.entity = entity;
        }
    }
}
