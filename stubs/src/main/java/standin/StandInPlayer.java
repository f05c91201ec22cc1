// Stand-in server (stubs/): an online player: name, permissions, world and position, inventories,
// statistics; what it receives is printed as one line naming it.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

public final class StandInPlayer extends StandInEntity implements Player {
    private final StandInInventory inventory = new StandInInventory(null, 41, "Inventory");
    private final StandInInventory enderChest = new StandInInventory(null, 27, "Ender Chest");
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private boolean online = true;
    private boolean playedBefore;
    private double health = 20.0;
    private Player killer;
    private InventoryView openView;

    StandInPlayer(StandInServer server, String name, World world) {
        this(server, name, world, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    StandInPlayer(StandInServer server, String name, World world, UUID id) {
        super(server, name, id, new Location(world, 0.5, 64.0, 0.5));
    }

    void setOnline(boolean online) { this.online = online; }
    void setPlayedBefore(boolean playedBefore) { this.playedBefore = playedBefore; }
    void setKiller(Player killer) { this.killer = killer; }
    void addDeath() { statistics.merge(Statistic.DEATHS, 1, Integer::sum); }
    void addKill() { statistics.merge(Statistic.PLAYER_KILLS, 1, Integer::sum); }
    /**
     * Any value is kept, unlike Bukkit, which throws IllegalArgumentException for health below
     * zero or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    /**
     * Every statistic is kept as a plain count that defaults to zero, while Bukkit's getStatistic
     * and setStatistic throw IllegalArgumentException for a typed statistic given without a
     * material or entity.
     */
    public void setStatistic(Statistic statistic, int value) { statistics.put(statistic, value); }

    /** A click in the open inventory view: taken from the view unless a listener cancels it. */
    void click(int slot) {
        if (openView == null) {
            sendMessage("(no inventory open)");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(openView);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            sendMessage("(click on slot " + slot + " cancelled)");
            return;
        }
        Inventory top = openView.getTopInventory();
        ItemStack item = slot < top.getSize() ? top.getContents()[slot] : null;
        top.setItem(slot, null);
        sendMessage("(took " + (item == null ? "nothing" : item.getAmount() + " " + item.getType()) + " from slot " + slot + ")");
    }

    @Override public EntityType getType() { return EntityType.PLAYER; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Component displayName() { return Component.text(getName()); }
    @Override public String getDisplayName() { return getName(); }
    /**
     * Level, ping, game mode, sneaking and locale are fixed values here whatever the player does,
     * where Bukkit reports the client's real state.
     */
    @Override public int getLevel() { return 0; }
    @Override public int getPing() { return 42; }
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public boolean isSneaking() { return false; }
    @Override public String getLocale() { return "es_es"; }
    @Override public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { sendMessage("(sound) " + sound.getKey()); }
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { sendMessage("(title) " + title + " / " + subtitle); }
    @Override public void sendPluginMessage(Plugin source, String channel, byte[] message) { server.sendPluginMessage(this, channel, message); }

    @Override public double getHealth() { return health; }
    @Override public boolean isInvisible() { return false; }
    /**
     * The argument is ignored, so isInvisible stays false, and hasPotionEffect is false for every
     * type.
     */
    @Override public void setInvisible(boolean invisible) { }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return false; }
    @Override public Player getKiller() { return killer; }
    /**
     * Every attribute gives an instance that yields 20.0, where Bukkit gives null for an attribute
     * the entity lacks.
     */
    @Override public AttributeInstance getAttribute(Attribute attribute) { return () -> 20.0; }
    @Override public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }
            @Override public ItemStack getItemInOffHand() { return inventory.getItemInOffHand(); }
        };
    }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView openInventory(Inventory opened) {
        openView = () -> opened;
        sendMessage("(opened inventory \"" + ((StandInInventory) opened).getTitle() + "\" with " + ((StandInInventory) opened).describe() + ")");
        return openView;
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StandInPlayer.this.sendMessage(BungeeComponentSerializer.get().deserialize(components));
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                Component message = BungeeComponentSerializer.get().deserialize(components);
                if (position == ChatMessageType.ACTION_BAR) {
                    sendActionBar(message);
                } else {
                    StandInPlayer.this.sendMessage(message);
                }
            }
        };
    }
}
