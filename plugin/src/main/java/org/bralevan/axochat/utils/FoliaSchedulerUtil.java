/*
 * Static helpers that send work to Folia's global region, async and per-entity schedulers, and
 * wrap the returned ScheduledTask handles as TaskWrapper. Calls that take a time unit convert
 * milliseconds to ticks at 50 ms per tick. Delays and periods are raised to at least one tick,
 * because these schedulers require positive tick counts. Entity-bound calls run on the region that
 * owns the entity, and the retired callback replaces the task if the entity is removed first.
 */
package org.bralevan.axochat.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class FoliaSchedulerUtil {

    public static void run(AxoChat plugin, Runnable runnable) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, runnable);
    }

    public static void runAsync(AxoChat plugin, Runnable runnable) {
        // The async scheduler passes its task handle to the consumer, which is ignored here.
        plugin.getServer().getAsyncScheduler().runNow(plugin, t -> runnable.run());
    }

    public static boolean runAt(AxoChat plugin, Entity entity, Runnable runnable, Runnable retired) {
        // Returns false when the entity is already removed, and then neither callback runs. One
        // tick is the smallest delay the entity scheduler accepts.
        return entity.getScheduler().execute(plugin, runnable, retired, 1L);
    }

    public static TaskWrapper runTimerAt(AxoChat plugin, Entity entity, Runnable runnable, Runnable retired, long delayTicks, long periodTicks) {
        return new FoliaTask(entity.getScheduler().runAtFixedRate(plugin, t -> runnable.run(), retired, Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    public static CompletableFuture<Boolean> teleport(Entity entity, Location destination) {
        return entity.teleportAsync(destination);
    }

    public static boolean isOwnedByCurrentRegion(Entity entity) {
        return Bukkit.isOwnedByCurrentRegion(entity);
    }

    public static TaskWrapper runLater(AxoChat plugin, Runnable runnable, long delay, TimeUnit unit) {
        // Integer division drops partial ticks, so 120 ms becomes 2 ticks. 30 ms would give 0 and
        // is raised to 1.
        long delayTicks = Math.max(1L, unit.toMillis(delay) / 50L);
        ScheduledTask task = plugin.getServer().getGlobalRegionScheduler().runDelayed(plugin, t -> runnable.run(), delayTicks);
        return new FoliaTask(task);
    }

    public static TaskWrapper runLaterAt(AxoChat plugin, org.bukkit.entity.Player player, Runnable runnable, long delayTicks) {
        // No retired callback is given, so nothing runs if the player is removed before the delay
        // ends.
        ScheduledTask task = player.getScheduler().runDelayed(plugin, t -> runnable.run(), null, Math.max(1L, delayTicks));
        return new FoliaTask(task);
    }

    public static TaskWrapper runTimer(AxoChat plugin, Runnable runnable, long delay, long period, TimeUnit unit) {
        long delayTicks = Math.max(1L, unit.toMillis(delay) / 50L);
        // The period is clamped the same way. A 1 second period becomes 20 ticks.
        long periodTicks = Math.max(1L, unit.toMillis(period) / 50L);
        ScheduledTask task = plugin.getServer().getGlobalRegionScheduler().runAtFixedRate(plugin, t -> runnable.run(), delayTicks, periodTicks);
        return new FoliaTask(task);
    }

    private static class FoliaTask implements TaskWrapper {
        private final ScheduledTask task;

        public FoliaTask(ScheduledTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            // Entity schedulers return a null task when the entity is already removed, so a null
            // handle is allowed and counts as already cancelled.
            if (task != null) {
                task.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return task == null || task.isCancelled();
        }
    }
}
