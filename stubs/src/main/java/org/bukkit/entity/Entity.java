// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends Nameable, CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean isValid();
    void remove();
    boolean teleport(Location location);
    CompletableFuture<Boolean> teleportAsync(Location location);
    EntityDamageEvent getLastDamageCause();
    void setCustomNameVisible(boolean flag);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    void setPersistent(boolean persistent);
    EntityScheduler getScheduler();

    class Spigot extends CommandSender.Spigot {
    }
}
