package org.bralevan.axochat.utils;

import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Runs a task only while at least one player is online and cancels it once the
 * server is empty.
 */
public final class OnlinePlayerTask implements Listener {

    private final AxoChat plugin;
    private final Runnable action;
    private final Runnable onIdle;
    private final long delay;
    private final long period;
    private final TimeUnit unit;

    private TaskWrapper task;
    private boolean started;
    private long generation;

    /**
     * Creates an online-player-gated repeating task.
     *
     * @param plugin plugin used for listeners and task scheduling
     * @param action task to run while players are online
     * @param onIdle callback invoked when the server becomes empty
     * @param delay initial task delay
     * @param period repeat period
     * @param unit time unit for delay and period
     */
    public OnlinePlayerTask(AxoChat plugin, Runnable action, Runnable onIdle, long delay, long period, TimeUnit unit) {
        this.plugin = plugin;
        this.action = action;
        this.onIdle = onIdle;
        this.delay = delay;
        this.period = period;
        this.unit = unit;
    }

    /**
     * Starts listening for join and quit events and schedules work when players
     * are present.
     */
    public synchronized void start() {
        // Repeated start calls are no-ops, so listeners are never registered twice.
        if (started) return;
        started = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        refresh();
    }

    /**
     * Stops listening for player events and cancels the current task.
     */
    public synchronized void stop() {
        if (!started) return;
        started = false;
        HandlerList.unregisterAll(this);
        pause();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Refresh is deferred through the scheduler rather than run inside the event, so the
        // online list is read after the join or quit has been handled.
        plugin.getSchedulerAdapter().run(this::refresh);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        plugin.getSchedulerAdapter().run(this::refresh);
    }

    private synchronized void refresh() {
        if (!started) return;
        if (plugin.getServer().getOnlinePlayers().isEmpty()) {
            pause();
        } else if (task == null) {
            // Each timer captures its own generation, so only ticks from the most recently
            // scheduled timer pass the check in runIfOnline.
            long currentGeneration = ++generation;
            task = plugin.getSchedulerAdapter().runTimer(() -> runIfOnline(currentGeneration), delay, period, unit);
        }
    }

    private synchronized void runIfOnline(long expectedGeneration) {
        // After stop, or once a newer timer exists, a leftover tick does nothing.
        if (!started || expectedGeneration != generation) return;
        if (plugin.getServer().getOnlinePlayers().isEmpty()) {
            pause();
            return;
        }
        action.run();
    }

    /**
     * Callers already hold the monitor. onIdle fires only when a live task is cancelled, so
     * repeated empty checks report idle once per transition.
     */
    private void pause() {
        if (task == null) return;
        // Bumping the generation makes any tick already queued by the cancelled timer fail the
        // check in runIfOnline. A stale tick then cannot run the action, or pause a newer timer.
        generation++;
        task.cancel();
        task = null;
        onIdle.run();
    }
}
