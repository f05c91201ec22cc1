/*
 * Shows a short-lived floating icon above a player when they react to a message or type a reaction
 * key in chat. A request is resolved against the current ReactionCatalog and passed through
 * ReactionUsePolicy with the enabled flag, cooldown and debug setting. If approved, a TextDisplay
 * or ArmorStand is spawned at the player's position plus a configured height, an optional sound
 * plays, and a per-tick follow timer and a removal timer start. activeReactions holds at most one
 * reaction per player, and a new one clears the old. A generation counter bumped by shutdown makes
 * earlier callbacks back out, and identity-checked removal keeps stale timers from deleting a
 * newer reaction.
 */
package org.bralevan.axochat.reaction;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.kyori.adventure.text.Component;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.component.reaction.ReactionCatalog;
import org.bralevan.axochat.feature.chat.component.reaction.ReactionUsePolicy;
import org.bralevan.axochat.utils.TaskWrapper;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Runtime reaction display manager.
 */
public final class ReactionManager {

    private final AxoChat plugin;
    /**
     * reload replaces the catalog wholesale instead of changing it, so readers on other threads
     * see either the old catalog or the new one, each complete.
     */
    private volatile ReactionCatalog catalog;
    private final ReactionUsePolicy usePolicy;
    /**
     * Keyed by player UUID. Every removal goes through clearReaction, which also disposes the
     * entity and its timers.
     */
    private final Map<UUID, ActiveReaction> activeReactions = new ConcurrentHashMap<>();
    /**
     * Captured when a reaction is requested and checked again before and after showing. shutdown
     * increments it so work started earlier backs out.
     */
    private final AtomicLong generation = new AtomicLong();
    private volatile long cooldownMillis;

    public ReactionManager(AxoChat plugin) {
        this.plugin = plugin;
        this.catalog = new ReactionCatalog(plugin);
        this.usePolicy = new ReactionUsePolicy(plugin);
    }

    /** Rebuilds the reaction catalog and cooldown from the current configuration. */
    public void reload() {
        FileConfiguration config = this.plugin.getConfigManager().getConfig();
        ReactionCatalog loaded = new ReactionCatalog(this.plugin);
        loaded.reload(config);
        this.catalog = loaded;
        // Seconds become milliseconds and negatives clamp to zero: 3 gives 3000, -2 gives 0, and a
        // missing key defaults to 3 seconds.
        this.cooldownMillis = Math.max(0L, config.getLong("chat-reactions.cooldown-seconds", 3L) * 1000L);
    }

    /** Adds reaction controls to a chat message component. */
    public Component appendReactionControls(Component baseMessage, String messageId) {
        return this.catalog.appendReactionControls(baseMessage, messageId, isEnabled());
    }

    /** Shows the reaction for the given key; returns an error message, or null on success. */
    public String react(Player sender, String messageId, String emoji) {
        if (!isEnabled()) return "<red>El sistema de reacciones esta desactivado.</red>";
        ReactionDefinition reaction = this.catalog.resolveReactionDefinition(emoji);
        if (reaction == null) return "<red>Esa reaccion no existe.</red>";
        return tryShowReaction(sender, reaction);
    }

    /** Runs the reaction through the use policy and shows it if allowed; returns a denial reason or null. */
    public String tryShowReaction(Player sender, ReactionDefinition reaction) {
        // The generation is read now and rechecked inside the callback, so a callback that runs
        // after shutdown or after the module is disabled does nothing.
        long myGeneration = this.generation.get();
        return this.usePolicy.attempt(sender, reaction, isEnabled(), this.cooldownMillis, this.catalog.isDebugEnabled(), () -> {
            if (this.generation.get() != myGeneration || !isEnabled()) return;
            showReaction(sender, reaction, myGeneration);
        });
    }

    /** Scans a chat message for a reaction key and shows the matching reaction when found. */
    public void handleChatReaction(Player player, String chatMessage) {
        ReactionDefinition foundReaction = this.catalog.findReactionInMessage(chatMessage);

        if (foundReaction == null) {
            return;
        }

        String denialReason = tryShowReaction(player, foundReaction);

        if (denialReason != null) {
            debug("No se pudo mostrar la reaccion de chat para " + player.getName() + ": " + denialReason);
        }
    }

    public String getLatestMessageId(Player sender) {
        return this.plugin.getChatMessageRegistry().getLastSeen(sender.getUniqueId());
    }

    public Collection<String> getReactionKeys() {
        return this.catalog.getReactionKeys();
    }

    public int getReactionDefinitionCount() {
        return this.catalog.getReactionDefinitionCount();
    }

    public int getActiveReactionCount() {
        return this.activeReactions.size();
    }

    public void clearReaction(Player player) {
        if (player == null) return;
        clearReaction(player.getUniqueId());
    }

    public void shutdown() {
        // The counter is bumped before clearing so that a show still in progress sees the mismatch
        // and undoes its own entry instead of leaving one behind. The forEach uses the
        // two-argument clearReaction, removing only the exact mapped entries.
        this.generation.incrementAndGet();
        this.activeReactions.forEach(this::clearReaction);
    }

    public boolean isEnabled() {
        // All three must hold; a null module manager counts as disabled.
        return this.catalog.isConfiguredEnabled()
            && this.plugin.getModuleManager() != null
            && this.plugin.getModuleManager().isModuleEnabled("chat-reactions");
    }

    private void showReaction(Player targetPlayer, ReactionDefinition messageReaction, long myGeneration) {
        if (!targetPlayer.isOnline() || this.generation.get() != myGeneration) return;
        // Removing the player's earlier reaction first keeps at most one icon per player.
        clearReaction(targetPlayer.getUniqueId());

        String visualIcon = this.catalog.extractPlainIcon(messageReaction.getChatIcon());
        // If the chat icon has no plain text, the display name is shown instead.
        if (visualIcon.isBlank()) {
            visualIcon = messageReaction.getDisplayName();
        }

        Entity reactionEntity = this.catalog.isArmorStandMode()
            ? spawnArmorStandReaction(targetPlayer, visualIcon, messageReaction)
            : spawnTextDisplayReaction(targetPlayer, visualIcon, messageReaction);

        if (reactionEntity == null) {
            debug("No se pudo crear la entidad de reaccion para " + targetPlayer.getName() + ".");
            return;
        }

        playReactionSound(targetPlayer, messageReaction);

        ActiveReaction activeReaction = new ActiveReaction(reactionEntity);
        this.activeReactions.put(targetPlayer.getUniqueId(), activeReaction);
        scheduleFollow(targetPlayer, activeReaction, messageReaction);
        scheduleRemoval(targetPlayer, activeReaction, messageReaction);
        // Checked again after registering. If shutdown ran or another show replaced this entry
        // during setup, the new entity and timers are discarded rather than left running. The
        // repeat dispose is harmless because removalRequested limits entity removal to one
        // attempt.
        if (this.generation.get() != myGeneration
            || this.activeReactions.get(targetPlayer.getUniqueId()) != activeReaction) {
            clearReaction(targetPlayer.getUniqueId(), activeReaction);
            dispose(activeReaction);
            return;
        }
        debug("Reaccion mostrada para " + targetPlayer.getName() + " a altura " + messageReaction.getOffsetY() + ": " + visualIcon);

    }

    private Entity spawnTextDisplayReaction(Player targetPlayer, String visualIcon, ReactionDefinition reaction) {
        try {
            Location spawnLocation = computeDisplayLocation(targetPlayer, reaction);
            // Settings are applied in the spawn callback, before the entity is added to the world,
            // so it never appears unconfigured.
            return spawnLocation.getWorld().spawn(spawnLocation, TextDisplay.class, display -> {
                display.setText(visualIcon);
                display.setBillboard(Display.Billboard.CENTER);
                display.setInterpolationDelay(0);
                display.setInterpolationDuration(1);
                // Non-persistent, so the entity is not saved with the chunk if the server stops
                // before removal.
                display.setPersistent(false);
                display.setInvulnerable(true);
                display.setGravity(false);
                display.setShadowed(false);
                display.setSeeThrough(true);
                display.setTransformation(identityTransformation((float) reaction.getScale()));
            });
        } catch (Throwable error) {
            debug("Fallo al crear TextDisplay, se intentara usar ArmorStand: " + error.getMessage());
            return spawnArmorStandReaction(targetPlayer, visualIcon, reaction);
        }
    }

    private Entity spawnArmorStandReaction(Player targetPlayer, String visualIcon, ReactionDefinition reaction) {
        Location spawnLocation = computeDisplayLocation(targetPlayer, reaction);

        return spawnLocation.getWorld().spawn(spawnLocation, ArmorStand.class, armorStand -> {
            armorStand.setCustomName(visualIcon);
            armorStand.setCustomNameVisible(true);
            // An invisible marker stand with a visible custom name shows only the floating text
            // and has no hitbox.
            armorStand.setInvisible(true);
            armorStand.setMarker(true);
            armorStand.setSmall(true);
            armorStand.setGravity(false);
            armorStand.setPersistent(false);
            armorStand.setInvulnerable(true);
        });
    }

    private void scheduleFollow(Player targetPlayer, ActiveReaction activeReaction, ReactionDefinition reaction) {
        UUID targetId = targetPlayer.getUniqueId();
        // Runs repeatedly at the player's location with 1 as both delay and period. The second
        // runnable clears this exact reaction.
        activeReaction.followTask = this.plugin.getSchedulerAdapter().runTimerAt(targetPlayer, () -> {
            // The timer ignores its body once this reaction is no longer the mapped one; dispose
            // cancels the task itself.
            if (this.activeReactions.get(targetId) != activeReaction) return;
            if (!targetPlayer.isOnline()) {
                clearReaction(targetId, activeReaction);
                return;
            }

            updateReactionPosition(targetPlayer, activeReaction, reaction);
        }, () -> clearReaction(targetId, activeReaction), 1L, 1L);
    }

    private void scheduleRemoval(Player targetPlayer, ActiveReaction activeReaction, ReactionDefinition reaction) {
        // Ticks are converted at 50 ms each with a 500 ms floor: 60 ticks gives 3000 ms, and 5
        // ticks would give 250, so 500 is used.
        long durationMillis = Math.max(500L, reaction.getDurationTicks() * 50L);
        UUID targetId = targetPlayer.getUniqueId();
        activeReaction.removeTask = this.plugin.getSchedulerAdapter().runLater(
            () -> clearReaction(targetId, activeReaction),
            durationMillis,
            TimeUnit.MILLISECONDS
        );
    }

    private void updateReactionPosition(Player targetPlayer, ActiveReaction activeReaction, ReactionDefinition reaction) {
        // Only one move may be pending at a time. If the previous teleport has not completed, this
        // tick is skipped rather than queued.
        if (!activeReaction.moving.compareAndSet(false, true)) return;
        UUID targetId = targetPlayer.getUniqueId();

        // The target position is computed from the player before the work moves to the entity's
        // own scheduler.
        Location targetLocation = computeDisplayLocation(targetPlayer, reaction);
        boolean queued = this.plugin.getSchedulerAdapter().runAt(activeReaction.entity, () -> {
            if (this.activeReactions.get(targetId) != activeReaction
                || !activeReaction.entity.isValid()) {
                activeReaction.moving.set(false);
                clearReaction(targetId, activeReaction);
                return;
            }
            try {
                this.plugin.getSchedulerAdapter().teleport(activeReaction.entity, targetLocation)
                    .whenComplete((success, error) -> {
                        activeReaction.moving.set(false);
                        // A failed or rejected teleport ends the reaction instead of leaving the
                        // icon behind.
                        if (error != null || !Boolean.TRUE.equals(success)) {
                            clearReaction(targetId, activeReaction);
                        }
                    });
            } catch (RuntimeException error) {
                activeReaction.moving.set(false);
                clearReaction(targetId, activeReaction);
                debug("No se pudo mover la reaccion: " + error.getMessage());
            }
        }, () -> clearReaction(targetId, activeReaction));
        // If the move could not be scheduled at all, the reaction is cleared too.
        if (!queued) clearReaction(targetId, activeReaction);
    }

    private Location computeDisplayLocation(Player targetPlayer, ReactionDefinition reaction) {
        Location spawnLocation = targetPlayer.getLocation().clone();
        // The configured height passes through the catalog's clamp before the sneak adjustment.
        // For example, 2.2 while sneaking becomes 2.05.
        double verticalOffset = this.catalog.clampHeight(reaction.getOffsetY());
        verticalOffset += targetPlayer.isSneaking() ? SNEAKING_ADJUSTMENT : 0.0D;
        spawnLocation.add(0.0D, verticalOffset, 0.0D);
        return spawnLocation;
    }

    /**
     * Uniform scale with no translation or rotation: scale 1.5 draws the text at one and a half
     * times normal size.
     */
    private Transformation identityTransformation(float scale) {
        return new Transformation(
            new Vector3f(0.0F, 0.0F, 0.0F),
            new AxisAngle4f(),
            new Vector3f(scale, scale, scale),
            new AxisAngle4f()
        );
    }

    private void playReactionSound(Player player, ReactionDefinition reaction) {
        // A missing or blank sound setting plays nothing.
        if (reaction.getSound() == null || reaction.getSound().isBlank()) {
            return;
        }

        Sound sound = resolveSound(reaction.getSound());

        if (sound == null) {
            debug("Sonido de reaccion invalido: " + reaction.getSound());
            return;
        }

        player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
    }

    private Sound resolveSound(String configuredSound) {
        // The ROOT locale keeps case mapping independent of the server locale.
        String normalizedSound = configuredSound.toLowerCase(Locale.ROOT);

        // A key without a namespace is read as minecraft, so entity.cat.ambient resolves directly.
        Sound namespacedSound = Registry.SOUNDS.get(NamespacedKey.fromString(normalizedSound));

        if (namespacedSound != null) {
            return namespacedSound;
        }

        // Fallback for enum-style names, for example ENTITY_CAT_AMBIENT matches
        // entity.cat.ambient.
        for (Sound sound : Registry.SOUNDS) {
            // Linear scan over every registered sound, comparing only vanilla keys with dots
            // turned into underscores.
            NamespacedKey key = sound.getKey();
            if (NamespacedKey.MINECRAFT.equals(key.getNamespace())
                && key.getKey().replace('.', '_').equals(normalizedSound)) {
                return sound;
            }
        }
        return null;
    }

    private void clearReaction(UUID targetId) {
        // Removes whatever is mapped for the player, used when a new show replaces the icon or on
        // an explicit clear.
        ActiveReaction activeReaction = this.activeReactions.remove(targetId);
        if (activeReaction != null) dispose(activeReaction);
    }

    /** Removes the exact task/entity generation so stale timers cannot erase a newer reaction. */
    private void clearReaction(UUID targetId, ActiveReaction expected) {
        // The two-argument remove succeeds only while the entry is still this exact object.
        if (this.activeReactions.remove(targetId, expected)) {
            dispose(expected);
        }
    }

    private void dispose(ActiveReaction activeReaction) {
        // Timers are cancelled on every call, while the entity removal below runs at most once
        // thanks to removalRequested.
        if (activeReaction.followTask != null && !activeReaction.followTask.isCancelled()) {
            activeReaction.followTask.cancel();
        }
        if (activeReaction.removeTask != null && !activeReaction.removeTask.isCancelled()) {
            activeReaction.removeTask.cancel();
        }
        if (!activeReaction.removalRequested.compareAndSet(false, true)) return;
        Runnable remove = () -> {
            if (activeReaction.entity.isValid()) {
                activeReaction.entity.remove();
            }
        };
        // Removal runs immediately when the current thread owns the entity's region, otherwise it
        // is scheduled there. Once the plugin is disabled nothing is scheduled, and the
        // non-persistent entity is not saved.
        if (this.plugin.getSchedulerAdapter().isOwnedByCurrentRegion(activeReaction.entity)) {
            remove.run();
        } else if (this.plugin.isEnabled()) {
            this.plugin.getSchedulerAdapter().runAt(activeReaction.entity, remove);
        }
    }

    private void debug(String message) {
        if (this.catalog.isDebugEnabled()) {
            this.plugin.getLogger().info("[AxoChat Reactions Debug] " + message);
        }
    }

    /**
     * Groups a spawned entity with its two timers and two flags. clearReaction compares its
     * identity, not its contents.
     */
    private static final class ActiveReaction {

        private final Entity entity;
        private volatile TaskWrapper followTask;
        private volatile TaskWrapper removeTask;
        /**
         * Set while a teleport is pending, so follow ticks do not pile up moves.
         */
        private final AtomicBoolean moving = new AtomicBoolean();
        private final AtomicBoolean removalRequested = new AtomicBoolean();

        private ActiveReaction(Entity entity) {
            this.entity = entity;
        }
    }

    /**
     * Added to the height while the player sneaks, lowering the icon by 0.15 blocks.
     */
    private static final double SNEAKING_ADJUSTMENT = -0.15D;
}
