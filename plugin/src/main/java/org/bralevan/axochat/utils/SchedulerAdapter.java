/*
 * Decides once, when constructed, whether to use Folia's region schedulers or the classic Bukkit
 * scheduler, and offers one API that sends each call to the matching one. On Folia the work goes
 * through FoliaSchedulerUtil. Elsewhere, entity-bound calls fall back to the main thread and
 * teleports complete at once. Handles from either side come back as TaskWrapper, so callers can
 * cancel tasks without knowing the platform.
 */
package org.bralevan.axochat.utils;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Adaptador de tareas que evita usar Bukkit en servidores Folia.
 */
public class SchedulerAdapter {

    private final AxoChat plugin;
    /**
     * Fixed at construction, so every later call takes the same branch.
     */
    private final boolean isFolia;

    public SchedulerAdapter(AxoChat plugin) {
        this.plugin = plugin;
        this.isFolia = detectFolia(plugin);
        plugin.getLogger().info(isFolia ? "Folia detectado. Usando los programadores de Folia." : "Usando el programador compatible con Bukkit/Paper.");
    }

    private boolean detectFolia(AxoChat plugin) {
        String serverName = plugin.getServer().getName();
        // The server name is checked first. For example "Folia" lowercases to "folia" and matches
        // without needing the class probe.
        if ((serverName != null && serverName.toLowerCase(Locale.ROOT).contains("folia"))) {
            return true;
        }
        try {
            // Looking the class up by name avoids a compile-time dependency on it.
            // ClassNotFoundException means the regionized server is absent.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isFolia() {
        return isFolia;
    }

    public void run(Runnable runnable) {
        if (isFolia) {
            FoliaSchedulerUtil.run(plugin, runnable);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    public void runAsync(Runnable runnable) {
        if (isFolia) {
            FoliaSchedulerUtil.runAsync(plugin, runnable);
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    /**
     * Ejecuta algo en el dueño regional de una entidad. En Bukkit cae al hilo principal.
     */
    public void runAt(Player player, Runnable runnable) {
        runAt((Entity) player, runnable);
    }

    public void runAt(Entity entity, Runnable runnable) {
        runAt(entity, runnable, null);
    }

    /**
     * On Bukkit the retired callback is never used, and the result is always true because the main
     * thread has no entity ownership.
     */
    public boolean runAt(Entity entity, Runnable runnable, Runnable retired) {
        if (isFolia) {
            return FoliaSchedulerUtil.runAt(plugin, entity, runnable, retired);
        }
        Bukkit.getScheduler().runTask(plugin, runnable);
        return true;
    }

    public TaskWrapper runTimerAt(Entity entity, Runnable runnable, Runnable retired, long delayTicks, long periodTicks) {
        if (isFolia) {
            return FoliaSchedulerUtil.runTimerAt(plugin, entity, runnable, retired, delayTicks, periodTicks);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, runnable, Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
    }

    public CompletableFuture<Boolean> teleport(Entity entity, Location destination) {
        if (isFolia) {
            return FoliaSchedulerUtil.teleport(entity, destination);
        }
        // The synchronous Bukkit teleport is wrapped in an already completed future, so callers
        // handle both platforms the same way.
        return CompletableFuture.completedFuture(entity.teleport(destination));
    }

    public boolean isOwnedByCurrentRegion(Entity entity) {
        // On Bukkit, "owned by the current region" reduces to running on the primary thread.
        return isFolia ? FoliaSchedulerUtil.isOwnedByCurrentRegion(entity) : Bukkit.isPrimaryThread();
    }

    public TaskWrapper runLater(Runnable runnable, long delay, TimeUnit unit) {
        if (isFolia) {
            return FoliaSchedulerUtil.runLater(plugin, runnable, delay, unit);
        }
        // Unlike the Folia path, toTicks keeps a zero delay as 0 here, and the Bukkit scheduler
        // accepts that.
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, runnable, toTicks(delay, unit)));
    }

    public TaskWrapper runLater(Player player, Runnable runnable, long delayTicks) {
        if (isFolia) {
            return FoliaSchedulerUtil.runLaterAt(plugin, player, runnable, delayTicks);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, runnable, Math.max(1L, delayTicks)));
    }

    public TaskWrapper runTimer(Runnable runnable, long delay, long period, TimeUnit unit) {
        if (isFolia) {
            return FoliaSchedulerUtil.runTimer(plugin, runnable, delay, period, unit);
        }
        // The delay may be 0 here, but the period is forced to at least one tick.
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, runnable, toTicks(delay, unit), Math.max(1L, toTicks(period, unit))));
    }

    private long toTicks(long value, TimeUnit unit) {
        // Examples: 1 second gives 20 ticks, 10 ms gives 0 and is raised to 1 because the value is
        // positive, and 0 or a negative value gives 0.
        long ticks = unit.toMillis(value) / 50L;
        return value > 0L ? Math.max(1L, ticks) : 0L;
    }

    private static class BukkitTaskWrapper implements TaskWrapper {
        private final BukkitTask task;

        private BukkitTaskWrapper(BukkitTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            // The Bukkit runTask methods return a task, so no null check is made here, unlike
            // FoliaTask.
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
    }
}
