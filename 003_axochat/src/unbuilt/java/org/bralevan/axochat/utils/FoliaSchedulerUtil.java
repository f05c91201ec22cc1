/*
 * Static helpers that run tasks on Folia's region-threaded schedulers: the global region scheduler
 * for server-wide work and a player's own scheduler for work tied to that player. Delays given
 * with a TimeUnit are turned into ticks at 50 ms per tick and raised to at least one tick.
 * Scheduled tasks are returned wrapped in FoliaTask, so callers only deal with TaskWrapper.
 */
package org.bralevan.axochat.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;

public class FoliaSchedulerUtil {
    public static void run(AxoChat plugin, Runnable runnable) {
        plugin.getServer().getGlobalRegionScheduler().execute(plugin, runnable);
    }

    public static void runAt(AxoChat plugin, Player player, Runnable runnable) {
        // The null retired callback means nothing runs if the player's entity is removed first;
        // the task itself runs after one tick.
        player.getScheduler().execute(plugin, runnable, null, 1L);
    }

    public static TaskWrapper runLater(AxoChat plugin, Runnable runnable, long delay, TimeUnit unit) {
        // For example, 3 seconds gives 3000 / 50 = 60 ticks, while 20 ms gives 0 and is raised to
        // 1, so a delay never reaches zero.
        long delayTicks = Math.max(1L, unit.toMillis(delay) / 50L);
        io.papermc.paper.threadedregions.scheduler.ScheduledTask task = plugin.getServer().getGlobalRegionScheduler()
                .runDelayed(plugin, t -> runnable.run(), delayTicks);
        return new FoliaTask(task);
    }

    public static TaskWrapper runLaterAt(AxoChat plugin, Player player, Runnable runnable, long delayTicks) {
        // The delay here is already in ticks and is only raised to a minimum of 1.
        io.papermc.paper.threadedregions.scheduler.ScheduledTask task = player.getScheduler()
                .runDelayed(plugin, t -> runnable.run(), null, Math.max(1L, delayTicks));
        return new FoliaTask(task);
    }

    public static TaskWrapper runTimer(AxoChat plugin, Runnable runnable, long delay, long period, TimeUnit unit) {
        long delayTicks = Math.max(1L, unit.toMillis(delay) / 50L);
        // The period is converted the same way, so 300 seconds repeats every 6000 ticks.
        long periodTicks = Math.max(1L, unit.toMillis(period) / 50L);
        io.papermc.paper.threadedregions.scheduler.ScheduledTask task = plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> runnable.run(), delayTicks, periodTicks);
        return new FoliaTask(task);
    }

    /**
     * Adapts Paper's ScheduledTask to TaskWrapper by forwarding cancel and the cancelled state.
     */
    private static class FoliaTask implements TaskWrapper {
        private final io.papermc.paper.threadedregions.scheduler.ScheduledTask task;
        public FoliaTask(io.papermc.paper.threadedregions.scheduler.ScheduledTask task) { this.task = task; }
        @Override public void cancel() { task.cancel(); }
        @Override public boolean isCancelled() { return task.isCancelled(); }
    }
}
