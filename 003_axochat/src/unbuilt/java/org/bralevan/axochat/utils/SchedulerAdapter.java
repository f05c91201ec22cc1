package org.bralevan.axochat.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Actúa como puente entre las APIs de planificación tradicionales de Bukkit y las nuevas regiones de Folia.
 */
public class SchedulerAdapter {

    private final AxoChat plugin;
    private final boolean isFolia;

    public SchedulerAdapter(AxoChat plugin) {
        this.plugin = plugin;
        this.isFolia = detectFolia(plugin);
        plugin.getLogger().info(isFolia ? "Folia detectado. Usando los programadores de Folia." : "Usando el programador compatible con Bukkit/Paper.");
    }

    /**
     * Any single signal marks the server as Folia: the server name containing "folia" in any case,
     * or the threaded-regions RegionizedServer class being loadable. The region scheduler API
     * alone is not a signal, since non-Folia Paper servers ship it too.
     */
    private boolean detectFolia(AxoChat plugin) {
        String serverName = plugin.getServer().getName();
        if (serverName != null && serverName.toLowerCase(Locale.ROOT).contains("folia")) {
            return true;
        }
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return isFolia;
    }

    public void run(Runnable runnable) {
        if (isFolia) {
            FoliaSchedulerUtil.run(plugin, runnable);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    /**
     * On Bukkit the player is ignored and the task runs on the main thread.
     */
    public void runAt(Player player, Runnable runnable) {
        if (isFolia) {
            FoliaSchedulerUtil.runAt(plugin, player, runnable);
        } else {
            Bukkit.getScheduler().runTask(plugin, runnable);
        }
    }

    public TaskWrapper runLater(Runnable runnable, long delay, TimeUnit unit) {
        if (isFolia) {
            return FoliaSchedulerUtil.runLater(plugin, runnable, delay, unit);
        }
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskLater(plugin, runnable, toTicks(delay, unit)));
    }

    /**
     * Unlike the other overloads, the delay here is already in ticks. On Bukkit it is raised to at
     * least one tick.
     */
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
        // A zero or negative period is raised to one tick.
        return new BukkitTaskWrapper(Bukkit.getScheduler().runTaskTimer(plugin, runnable,
                toTicks(delay, unit), Math.max(1L, toTicks(period, unit))));
    }

    // Un tick del servidor equivale a 50 ms; cualquier valor positivo dura al menos un tick.
    private long toTicks(long value, TimeUnit unit) {
        // Fractions of a tick are truncated: 120 ms gives 2 ticks, and 30 ms gives 0 but is raised
        // to 1. Zero or negative input gives 0.
        long ticks = unit.toMillis(value) / 50;
        return value > 0 ? Math.max(1L, ticks) : 0L;
    }

    /**
     * Adapts a BukkitTask to TaskWrapper so callers can cancel it without knowing which scheduler
     * created it.
     */
    private static class BukkitTaskWrapper implements TaskWrapper {

        private final BukkitTask task;

        private BukkitTaskWrapper(BukkitTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            task.cancel();
        }

        @Override
        public boolean isCancelled() {
            return task.isCancelled();
        }
    }
}
