// Stand-in server (stubs/): Bukkit's scheduler on the main thread's ticks, async tasks on a thread
// pool; Folia's global and async schedulers map onto the same tasks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "StandIn async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Consumer<Task> body;
        private final long period;
        private final boolean asynchronous;
        private long nextRun;
        private volatile boolean cancelled;

        Task(Plugin owner, Consumer<Task> body, long delay, long period, boolean asynchronous) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.asynchronous = asynchronous;
            this.nextRun = currentTick + Math.max(1L, delay);
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                server.getLogger(owner).log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }
    }

    /** Folia's view of a task. */
    private static final class Scheduled implements ScheduledTask {
        private Task task;

        @Override public boolean isCancelled() { return task.isCancelled(); }
        @Override public CancelledState cancel() {
            boolean already = task.isCancelled();
            task.cancel();
            // Only two states are reported, while Folia also gives RUNNING, NEXT_RUNS_CANCELLED or
            // ALREADY_EXECUTED for a task that is running or has run.
            return already ? CancelledState.CANCELLED_ALREADY : CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private ScheduledTask folia(Consumer<ScheduledTask> body, java.util.function.Function<Consumer<Task>, Task> start) {
        Scheduled scheduled = new Scheduled();
        scheduled.task = start.apply(t -> body.accept(scheduled));
        return scheduled;
    }

    private Task schedule(Plugin plugin, Consumer<Task> body, long delay, long period, boolean asynchronous) {
        Task task;
        synchronized (tasks) {
            // The plug-in is not checked here, while Bukkit throws IllegalPluginAccessException
            // when a disabled plug-in schedules a task.
            task = new Task(plugin, body, delay, period, asynchronous);
            tasks.add(task);
        }
        return task;
    }

    private Task submitNow(Plugin plugin, Consumer<Task> body) {
        Task task = new Task(plugin, body, 0L, -1L, true);
        synchronized (running) {
            // The task starts on the pool at once and run() ignores the cancelled flag, so
            // cancel() and cancelTasks do not stop it; Bukkit does not start an async task
            // cancelled before its turn.
            running.add(async.submit(task::run));
        }
        return task;
    }

    /** One tick: every due sync task runs on the calling thread, every due async one on the pool. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.nextRun = currentTick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.asynchronous) {
                synchronized (running) {
                    running.add(async.submit(task::run));
                }
            } else {
                task.run();
            }
        }
    }

    boolean hasDueTask() {
        synchronized (tasks) {
            return tasks.stream().anyMatch(task -> task.nextRun <= currentTick + 1);
        }
    }

    void awaitAsync() {
        while (true) {
            List<Future<?>> pending;
            synchronized (running) {
                running.removeIf(Future::isDone);
                pending = new ArrayList<>(running);
            }
            if (pending.isEmpty()) {
                return;
            }
            for (Future<?> future : pending) {
                try {
                    future.get(10, TimeUnit.SECONDS);
                } catch (Exception ignored) {
                    // the task logged its own failure
                }
            }
        }
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.clear();
        }
        async.shutdownNow();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, t -> task.run(), 0L, -1L, false); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return submitNow(plugin, t -> task.run()); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, t -> task.run(), delay, -1L, false); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, t -> task.run(), delay, Math.max(1L, period), false); }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.removeIf(task -> {
                if (task.id == taskId) {
                    task.cancelled = true;
                }
                return task.cancelled;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(task -> {
                if (task.owner == plugin) {
                    task.cancelled = true;
                }
                return task.cancelled;
            });
        }
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    @Override public void execute(Plugin plugin, Runnable run) { runTask(plugin, run); }
    /**
     * A delay or period below one tick is raised to one here, where Folia's global scheduler
     * throws IllegalArgumentException for values not above zero.
     */
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) { return folia(task, body -> schedule(plugin, body, delayTicks, -1L, false)); }
    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) { return folia(task, body -> schedule(plugin, body, initialDelayTicks, Math.max(1L, periodTicks), false)); }
    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return folia(task, body -> submitNow(plugin, body)); }
}
