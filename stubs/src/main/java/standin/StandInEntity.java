// Stand-in server (stubs/): what every stand-in entity shares: identity, place, permissions, and a
// message sink that prints each message as one plain-text line naming the receiver.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

abstract class StandInEntity implements Entity {
    final StandInServer server;
    private final UUID uniqueId;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final StandInDataContainer data = new StandInDataContainer();
    private Location location;
    private Component customName;
    private boolean op;
    private boolean valid = true;

    StandInEntity(StandInServer server, String name, UUID uniqueId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setLocation(Location location) {
        this.location = location;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public boolean isValid() { return valid; }
    @Override public void remove() { valid = false; }
    /**
     * Always succeeds and fires no event, while Paper's teleport can be cancelled and return
     * false.
     */
    @Override public boolean teleport(Location destination) {
        this.location = destination.clone();
        return true;
    }
    @Override public CompletableFuture<Boolean> teleportAsync(Location destination) { return CompletableFuture.completedFuture(teleport(destination)); }
    @Override public EntityDamageEvent getLastDamageCause() { return null; }
    /**
     * These four setters store nothing, unlike Paper.
     */
    @Override public void setCustomNameVisible(boolean flag) { }
    @Override public void setGravity(boolean gravity) { }
    @Override public void setInvulnerable(boolean flag) { }
    @Override public void setPersistent(boolean persistent) { }
    @Override public Component customName() { return customName; }
    @Override public void setCustomName(String name) { this.customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** As on Bukkit: set explicitly, else the default plugin.yml declares, else granted to operators. */
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) {
        Boolean value = permissions.get(node);
        return value != null ? value : server.permissionDefault(node, op);
    }

    @Override public void sendMessage(String message) { server.print(name, message); }
    @Override public void sendMessage(Identity source, Component message, MessageType type) { server.print(name, message); }
    @Override public void sendActionBar(Component message) { server.print(name, Component.text("(action bar) ").append(message)); }
    @Override public void showTitle(Title title) { server.print(name, Component.text("(title) ").append(title.title()).append(Component.text(" / ")).append(title.subtitle())); }
    @Override public void playSound(net.kyori.adventure.sound.Sound sound) { server.print(name, Component.text("(sound) " + sound.name().asString())); }

    @Override
    public EntityScheduler getScheduler() {
        StandInScheduler scheduler = (StandInScheduler) server.getScheduler();
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                scheduler.runTaskLater(plugin, run, delay);
                return true;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
                return scheduler.runDelayed(plugin, task, delayTicks);
            }

            @Override
            public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
                return scheduler.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
            }
        };
    }
}
