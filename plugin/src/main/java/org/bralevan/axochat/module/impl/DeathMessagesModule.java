/*
 * Replaces the vanilla death message with a template chosen from the language files. Each time a
 * player is hit by an entity, the attacker's held item is recorded under the victim's UUID. On
 * death, buildContext combines the last damage cause, the resolved killer or mob, and that
 * remembered weapon into a DeathContext. candidatePaths turns the context into an ordered list of
 * message keys, from most to least specific, and resolveTemplate uses the first key that has
 * messages. The chosen text gets string placeholders replaced first, and component placeholders
 * are then applied by MessageParser. Quitting, disabling and expiry remove recorded weapons.
 */
package org.bralevan.axochat.module.impl;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.projectiles.ProjectileSource;

public class DeathMessagesModule extends org.bralevan.axochat.module.Module implements Listener {

    private static final String CONFIG_ROOT = "death-messages";
    private static final String DEFAULT_DEATH_MESSAGE = "<color:#ff5555>☠</color> <gray>%player_name% ha muerto.</gray>";
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    /**
     * A recorded weapon older than 15,000 ms at death is ignored, and the killer's or mob's
     * current hand is read instead.
     */
    private static final long TRACKED_WEAPON_TTL_MILLIS = 15_000L;
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance. Locale.US fixes the
     * decimal point, and "#0.#" keeps at most one decimal: 7.0 prints as "7" and 3.46 as "3.5".
     */
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#0.#", DecimalFormatSymbols.getInstance(Locale.US)));

    /**
     * Maps a victim UUID to the latest attacker item. Entries are written by damage events and
     * removed on death, quit, expiry or disable.
     */
    private final Map<UUID, TrackedWeapon> trackedWeapons = new ConcurrentHashMap<>();

    public DeathMessagesModule(AxoChat plugin) {
        super(plugin, CONFIG_ROOT);
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        // Dropping all entries means a re-enabled module never credits hits recorded before it was
        // disabled.
        trackedWeapons.clear();
        HandlerList.unregisterAll(this);
    }

    /**
     * MONITOR with ignoreCancelled means only hits that actually went through are recorded. This
     * handler reads the event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!isEnabled() || !(event.getEntity() instanceof Player victim)) {
            return;
        }

        Entity causingEntity = resolveCausingEntity(event.getDamager());
        Player killer = causingEntity instanceof Player playerKiller ? playerKiller : null;
        // Players are excluded here, so a player attacker is never treated as a mob as well.
        LivingEntity mob = causingEntity instanceof LivingEntity livingEntity && !(livingEntity instanceof Player) ? livingEntity : null;

        ItemStack weapon = resolveWeapon(killer, mob);
        // A hit with empty hands removes any earlier entry, so an older armed hit cannot be
        // credited for a later bare-handed kill.
        if (isEmpty(weapon)) {
            trackedWeapons.remove(victim.getUniqueId());
        } else {
            // Cloning freezes the item as it was at hit time, so later changes to the attacker's
            // inventory do not alter it.
            trackedWeapons.put(victim.getUniqueId(), new TrackedWeapon(weapon.clone(), System.currentTimeMillis()));
        }
        // Expired entries are only swept here, on damage events; a death also discards its own
        // stale entry in resolveTrackedWeapon.
        cleanupTrackedWeapons();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!isEnabled() || !isWorldAllowed(event.getEntity())) {
            return;
        }

        DeathContext context = buildContext(event);
        DeathTemplate template = resolveTemplate(context);
        // A null template means nothing matched and use-vanilla-on-missing is on, so the event's
        // existing message is left untouched.
        if (template == null) {
            return;
        }

        String message = applyPlaceholders(template.message(), context);
        // If placeholders leave only whitespace, empty-message-hides (default true) removes the
        // death message entirely. When it is false, the vanilla message stays.
        if (message.isBlank()) {
            if (config().getBoolean(CONFIG_ROOT + ".empty-message-hides", true)) {
                event.deathMessage(null);
            }
            return;
        }

        if (config().getBoolean(CONFIG_ROOT + ".debug", false)) {
            plugin.getLogger().info("[DeathMessages] " + context.player().getName()
                    + " -> " + template.path()
                    + " (cause=" + context.causeKey()
                    + ", type=" + context.damageType()
                    + ", killer=" + playerName(context.killer())
                    + ", entity=" + entityType(context.causingEntity()) + ")");
        }

        // String placeholders are already substituted at this point. Display names, item names and
        // the original message are passed as components so their formatting survives.
        event.deathMessage(MessageParser.parseWithComponents(plugin, context.player(), message, componentPlaceholders(context)));
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        trackedWeapons.remove(event.getPlayer().getUniqueId());
    }

    private DeathContext buildContext(PlayerDeathEvent event) {
        Player player = event.getEntity();
        EntityDamageEvent damageEvent = player.getLastDamageCause();
        Entity directDamager = damageEvent instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
        Entity causingEntity = resolveCausingEntity(directDamager);

        // When getKiller returns null but the resolved causing entity is a player, that player
        // becomes the killer. An example is a shooter whose arrow was the last damage.
        Player killer = player.getKiller();
        if (killer == null && causingEntity instanceof Player playerKiller) {
            killer = playerKiller;
        }

        LivingEntity mob = causingEntity instanceof LivingEntity livingEntity && !(livingEntity instanceof Player) ? livingEntity : null;
        // key lowercases the enum name, turning ENTITY_ATTACK into "entity_attack". With no
        // recorded last damage cause, the key is "unknown".
        String causeKey = damageEvent == null ? "unknown" : key(damageEvent.getCause().name());
        String directEntityType = directDamager == null ? "" : key(directDamager.getType().name());
        String causingEntityType = causingEntity == null ? "" : key(causingEntity.getType().name());
        // projectileType is only set when the direct damager is itself a projectile, for example
        // "arrow". Otherwise it is empty and the projectile-specific paths are skipped.
        String projectileType = directDamager instanceof Projectile ? directEntityType : "";
        String damageType = resolveDamageType(causeKey, directEntityType, projectileType);
        // The weapon is taken from the hit tracking when possible, and otherwise read from whoever
        // is holding it now.
        ItemStack weapon = resolveTrackedWeapon(player, killer, mob);

        // The event's current death message is captured here, before being replaced, so
        // %original_death_message% can show the vanilla text.
        return new DeathContext(
                player,
                damageEvent,
                directDamager,
                causingEntity,
                killer,
                mob,
                causeKey,
                damageType,
                directEntityType,
                causingEntityType,
                projectileType,
                weapon,
                event.deathMessage()
        );
    }

    /**
     * Walks back from the entity that dealt the damage to the one responsible for it. That is a
     * projectile's shooter when the shooter is an entity and not a block source, primed TNT's
     * source, or an area effect cloud's source. Any other input, including null, is returned
     * unchanged.
     */
    private Entity resolveCausingEntity(Entity directDamager) {
        if (directDamager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity shooterEntity) {
                return shooterEntity;
            }
        }

        if (directDamager instanceof TNTPrimed tnt) {
            Entity sourceEntity = tnt.getSource();
            if (sourceEntity != null) {
                return sourceEntity;
            }
        }

        if (directDamager instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Entity sourceEntity) {
            return sourceEntity;
        }

        return directDamager;
    }

    /**
     * Groups raw keys into broader types. An arrow gives "projectile", a firework rocket gives
     * "firework", and a "block_explosion" cause matches the contains check and gives "explosion".
     */
    private String resolveDamageType(String causeKey, String directEntityType, String projectileType) {
        if (!projectileType.isBlank()) {
            if (projectileType.equals("firework_rocket")) {
                return "firework";
            }
            return "projectile";
        }
        if (directEntityType.equals("firework_rocket")) {
            return "firework";
        }
        if (directEntityType.equals("tnt") || directEntityType.equals("tnt_minecart") || directEntityType.equals("end_crystal") || causeKey.contains("explosion")) {
            return "explosion";
        }
        if (directEntityType.equals("area_effect_cloud") || directEntityType.equals("evoker_fangs") || causeKey.equals("magic") || causeKey.equals("dragon_breath")) {
            return "magic";
        }
        // Both plain and sweep melee hits share "melee", so a single message key covers them.
        if (causeKey.equals("entity_attack") || causeKey.equals("entity_sweep_attack")) {
            return "melee";
        }
        if (causeKey.equals("thorns")) {
            return "thorns";
        }
        // Unmatched causes pass through unchanged, so "fall" stays "fall".
        return causeKey;
    }

    /**
     * Tries the candidate paths in order and takes the first one whose message list is non-empty
     * after null entries are removed. One entry is then picked from that list by choose.
     */
    private DeathTemplate resolveTemplate(DeathContext context) {
        for (String path : candidatePaths(context)) {
            List<String> messages = plugin.getLanguageManager().getMessageList(context.player(), path).stream()
                    .filter(message -> message != null)
                    .toList();
            if (messages.isEmpty()) {
                continue;
            }
            return new DeathTemplate(path, choose(messages));
        }

        // Reached only when no candidate path has messages. In that case the option chooses
        // between keeping the vanilla message (null) and a single default line.
        if (config().getBoolean(CONFIG_ROOT + ".use-vanilla-on-missing", false)) {
            return null;
        }

        // Uses the language manager's single-message lookup for death.default, falling back to the
        // built-in DEFAULT_DEATH_MESSAGE.
        return new DeathTemplate("death.default", plugin.getLanguageManager().getMessage(context.player(), "death.default", DEFAULT_DEATH_MESSAGE));
    }

    /**
     * A player killer with a bow yields death.players.arrow, death.players.projectile,
     * death.players.default, death.causes.projectile and death.default. The causes entry for
     * damageType is skipped there because it equals causeKey.
     */
    private List<String> candidatePaths(DeathContext context) {
        // LinkedHashSet keeps insertion order, which is the priority order, and silently drops
        // duplicate keys.
        Set<String> paths = new LinkedHashSet<>();

        if (context.killer() != null) {
            addPath(paths, "death.players", context.projectileType());
            addPath(paths, "death.players", context.damageType());
            addPath(paths, "death.players", context.causeKey());
            paths.add("death.players.default");
        } else if (context.mob() != null) {
            String mobType = context.causingEntityType();
            addNestedPath(paths, "death.mobs", mobType, context.projectileType());
            addNestedPath(paths, "death.mobs", mobType, context.damageType());
            addNestedPath(paths, "death.mobs", mobType, context.causeKey());
            addNestedPath(paths, "death.mobs", mobType, "default");
            addPath(paths, "death.mobs", mobType);
            if (hasCustomName(context.mob())) {
                paths.add("death.mobs.named");
            }
            addPath(paths, "death.mobs", context.projectileType());
            addPath(paths, "death.mobs", context.damageType());
            addPath(paths, "death.mobs", context.causeKey());
            paths.add("death.mobs.default");
        } else if (!context.directEntityType().isBlank()) {
            addNestedPath(paths, "death.entities", context.directEntityType(), context.damageType());
            addNestedPath(paths, "death.entities", context.directEntityType(), "default");
            addPath(paths, "death.entities", context.directEntityType());
            addPath(paths, "death.entities", context.damageType());
            paths.add("death.entities.default");
        }

        addPath(paths, "death.causes", context.causeKey());
        // The type key is added only when it differs from the cause, for example "melee" after
        // "entity_attack".
        if (!context.damageType().equals(context.causeKey())) {
            addPath(paths, "death.causes", context.damageType());
        }
        paths.add("death.default");
        return new ArrayList<>(paths);
    }

    private void addPath(Set<String> paths, String root, String key) {
        if (key != null && !key.isBlank()) {
            paths.add(root + "." + key);
        }
    }

    private void addNestedPath(Set<String> paths, String root, String first, String second) {
        if (first != null && !first.isBlank() && second != null && !second.isBlank()) {
            paths.add(root + "." + first + "." + second);
        }
    }

    /**
     * When random is turned off, or the list holds only one message, the first message is always
     * used.
     */
    private String choose(List<String> messages) {
        if (!config().getBoolean(CONFIG_ROOT + ".random", true) || messages.size() == 1) {
            return messages.get(0);
        }
        return messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
    }

    /**
     * Resolves the configurable fallback words once, then replaces every text placeholder.
     */
    private String applyPlaceholders(String template, DeathContext context) {
        Player player = context.player();
        Location location = player.getLocation();
        Entity causingEntity = context.causingEntity();
        Player killer = context.killer();
        LivingEntity mob = context.mob();

        String noKiller = placeholderFallback(player, "no-killer", "-");
        String noWeapon = placeholderFallback(player, "no-weapon", "mano");
        String unknown = placeholderFallback(player, "unknown", "-");

        String killerName = killer == null ? noKiller : killer.getName();
        String entityType = causingEntity == null ? unknown : prettify(causingEntity.getType().name());
        String mobType = mob == null ? unknown : prettify(mob.getType().name());
        String weaponType = resolveWeaponType(context.weapon(), noWeapon);
        String projectile = context.projectileType().isBlank() ? unknown : prettify(context.projectileType());

        // Each text value is escaped, so a name that contains MiniMessage tags is shown literally;
        // coordinates are plain integers and need no escaping. Rounded killer health uses ceil, so
        // 3.2 shows as "4".
        return template
                .replace("%player_name%", escape(player.getName()))
                .replace("%player%", escape(player.getName()))
                .replace("%killer_name%", escape(killerName))
                .replace("%killer%", escape(killerName))
                .replace("%killer_health%", escape(killer == null ? noKiller : formatDecimal(killer.getHealth())))
                .replace("%killer_health_rounded%", escape(killer == null ? noKiller : Integer.toString((int) Math.ceil(killer.getHealth()))))
                .replace("%entity_type%", escape(entityType))
                .replace("%mob_type%", escape(mobType))
                .replace("%weapon_type%", escape(weaponType))
                .replace("%projectile%", escape(projectile))
                .replace("%death_cause%", escape(prettify(context.causeKey())))
                .replace("%death_type%", escape(prettify(context.damageType())))
                .replace("%world%", escape(location.getWorld() == null ? unknown : location.getWorld().getName()))
                .replace("%x%", Integer.toString(location.getBlockX()))
                .replace("%y%", Integer.toString(location.getBlockY()))
                .replace("%z%", Integer.toString(location.getBlockZ()));
    }

    /**
     * Builds the placeholders whose values are components. Blank display names and custom names
     * fall back to plain names or prettified types, so no placeholder renders as empty text.
     */
    private Map<String, Component> componentPlaceholders(DeathContext context) {
        Player player = context.player();
        Player killer = context.killer();
        Entity causingEntity = context.causingEntity();
        LivingEntity mob = context.mob();

        String noKiller = placeholderFallback(player, "no-killer", "-");
        String noWeapon = placeholderFallback(player, "no-weapon", "mano");
        String unknown = placeholderFallback(player, "unknown", "-");
        Component weaponName = resolveWeaponNameComponent(context.weapon(), noWeapon);

        Map<String, Component> placeholders = new LinkedHashMap<>();
        placeholders.put("%player_displayname%", displayNameOrFallback(player.displayName(), player.getName()));
        placeholders.put("%killer_displayname%", killer == null ? Component.text(noKiller) : displayNameOrFallback(killer.displayName(), killer.getName()));
        placeholders.put("%entity_name%", causingEntity == null ? Component.text(unknown) : resolveEntityNameComponent(causingEntity));
        placeholders.put("%mob_name%", mob == null ? Component.text(unknown) : resolveEntityNameComponent(mob));
        placeholders.put("%weapon_name%", weaponName);
        // %item% is an alias that holds the same component as %weapon_name%.
        placeholders.put("%item%", weaponName);
        placeholders.put("%original_death_message%", context.originalDeathMessage() == null ? Component.empty() : context.originalDeathMessage());
        return placeholders;
    }

    /**
     * A player killer takes precedence over a mob. The main hand is checked before the off hand,
     * and null is returned when both are empty or there is no attacker at all.
     */
    private ItemStack resolveWeapon(Player killer, LivingEntity mob) {
        if (killer != null) {
            ItemStack mainHand = killer.getInventory().getItemInMainHand();
            if (!isEmpty(mainHand)) {
                return mainHand;
            }
            ItemStack offHand = killer.getInventory().getItemInOffHand();
            return isEmpty(offHand) ? null : offHand;
        }

        if (mob == null) {
            return null;
        }

        EntityEquipment equipment = mob.getEquipment();
        if (equipment == null) {
            return null;
        }

        ItemStack mainHand = equipment.getItemInMainHand();
        if (!isEmpty(mainHand)) {
            return mainHand;
        }

        ItemStack offHand = equipment.getItemInOffHand();
        return isEmpty(offHand) ? null : offHand;
    }

    /**
     * The entry is removed whatever its age. A hit 20 seconds before death is past the TTL, so the
     * attacker's hand at the moment of death is used instead.
     */
    private ItemStack resolveTrackedWeapon(Player victim, Player killer, LivingEntity mob) {
        TrackedWeapon trackedWeapon = trackedWeapons.remove(victim.getUniqueId());
        long currentTime = System.currentTimeMillis();
        if (trackedWeapon != null && currentTime - trackedWeapon.timestampMillis() <= TRACKED_WEAPON_TTL_MILLIS) {
            return trackedWeapon.itemStack().clone();
        }
        return resolveWeapon(killer, mob);
    }

    private void cleanupTrackedWeapons() {
        long currentTime = System.currentTimeMillis();
        trackedWeapons.entrySet().removeIf(entry -> currentTime - entry.getValue().timestampMillis() > TRACKED_WEAPON_TTL_MILLIS);
    }

    /**
     * The item's custom display name is preferred; otherwise its material name is prettified.
     */
    private Component resolveWeaponNameComponent(ItemStack itemStack, String fallback) {
        if (isEmpty(itemStack)) {
            return Component.text(fallback);
        }

        ItemMeta itemMeta = itemStack.getItemMeta();
        if (itemMeta != null && itemMeta.hasDisplayName() && itemMeta.displayName() != null) {
            return itemMeta.displayName();
        }
        return Component.text(prettify(itemStack.getType().name()));
    }

    private String resolveWeaponType(ItemStack itemStack, String fallback) {
        return isEmpty(itemStack) ? fallback : prettify(itemStack.getType().name());
    }

    private boolean isEmpty(ItemStack itemStack) {
        // Null, air or a non-positive amount all count as no item.
        return itemStack == null || itemStack.getType() == Material.AIR || itemStack.getAmount() <= 0;
    }

    /**
     * An empty world list allows every world. With the list [world_nether] and mode WHITELIST, a
     * death in "world" gets no custom message. The mode defaults to BLACKLIST, and names are
     * compared case-insensitively.
     */
    private boolean isWorldAllowed(Player player) {
        List<String> worlds = config().getStringList(CONFIG_ROOT + ".worlds.list");
        if (worlds.isEmpty() || player.getWorld() == null) {
            return true;
        }

        boolean containsWorld = worlds.stream().anyMatch(world -> world.equalsIgnoreCase(player.getWorld().getName()));
        String mode = config().getString(CONFIG_ROOT + ".worlds.mode", "BLACKLIST");
        return "WHITELIST".equalsIgnoreCase(mode) ? containsWorld : !containsWorld;
    }

    /**
     * The config value acts only as the fallback for the language lookup, so a per-player language
     * entry overrides it.
     */
    private String placeholderFallback(Player player, String path, String fallback) {
        String configFallback = config().getString(CONFIG_ROOT + ".placeholders." + path, fallback);
        return plugin.getLanguageManager().getMessage(player, "death.placeholders." + path, configFallback);
    }

    private Component resolveEntityNameComponent(Entity entity) {
        if (entity instanceof Player player) {
            return displayNameOrFallback(player.displayName(), player.getName());
        }
        Component customName = entity.customName();
        if (customName != null && !plain(customName).isBlank()) {
            return customName;
        }
        return Component.text(prettify(entity.getType().name()));
    }

    private Component displayNameOrFallback(Component displayName, String fallback) {
        if (displayName == null || plain(displayName).isBlank()) {
            return Component.text(fallback == null ? "" : fallback);
        }
        return displayName;
    }

    private boolean hasCustomName(Entity entity) {
        return entity.customName() != null && !plain(entity.customName()).isBlank();
    }

    /**
     * Produces path segments: it lowercases the value and turns hyphens into underscores, and maps
     * null to an empty string, which addPath then skips.
     */
    private static String key(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * WITHER_SKELETON becomes "Wither Skeleton": underscores and hyphens turn into spaces, and the
     * first letter after each space is capitalized.
     */
    private static String prettify(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        String normalized = value.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        StringBuilder result = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (char character : normalized.toCharArray()) {
            if (Character.isWhitespace(character)) {
                result.append(character);
                capitalize = true;
            } else {
                result.append(capitalize ? Character.toUpperCase(character) : character);
                capitalize = false;
            }
        }
        return result.toString();
    }

    private static String plain(Component component) {
        return component == null ? "" : PLAIN_TEXT.serialize(component);
    }

    private static String escape(String value) {
        return MINI_MESSAGE.escapeTags(value == null ? "" : value);
    }

    private static String formatDecimal(double value) {
        return DECIMAL_FORMAT.get().format(value);
    }

    /**
     * Used only for the debug log line, where a missing killer is shown as "-".
     */
    private static String playerName(Player player) {
        return player == null ? "-" : player.getName();
    }

    private static String entityType(Entity entity) {
        return entity == null ? "-" : entity.getType().name();
    }

    private FileConfiguration config() {
        return plugin.getConfigManager().getConfig();
    }

    /**
     * Computed once per death and shared by path selection, placeholder replacement and debug
     * logging. Empty strings stand for absent types, and killer and mob are never both set to the
     * same entity.
     */
    private record DeathContext(
            Player player,
            EntityDamageEvent damageEvent,
            Entity directDamager,
            Entity causingEntity,
            Player killer,
            LivingEntity mob,
            String causeKey,
            String damageType,
            String directEntityType,
            String causingEntityType,
            String projectileType,
            ItemStack weapon,
            Component originalDeathMessage
    ) {
    }

    /**
     * path records which key matched, and it is used only in the debug log.
     */
    private record DeathTemplate(String path, String message) {
    }

    /**
     * The timestamp is compared against TRACKED_WEAPON_TTL_MILLIS both on death and during
     * cleanup.
     */
    private record TrackedWeapon(ItemStack itemStack, long timestampMillis) {
    }
}
