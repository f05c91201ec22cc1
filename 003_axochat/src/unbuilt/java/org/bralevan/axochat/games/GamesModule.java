/*
 * Enables and disables the games feature. On enable it builds a GameManager and its chat listener,
 * registers the listener, and schedules a repeating task that tries to start a random game. On
 * disable it cancels that task, ends any running game and unregisters the listener.
 */
package org.bralevan.axochat.games;

import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.utils.TaskWrapper;
import org.bukkit.event.HandlerList;

public class GamesModule extends org.bralevan.axochat.module.Module {
    private GameManager gameManager;
    private GameListener gameListener;
    private TaskWrapper gameSchedulerTask;

    public GamesModule(AxoChat plugin) {
        super(plugin, "games");
    }

    @Override
    public void enable() {
        this.gameManager = new GameManager(plugin);
        this.gameListener = new GameListener(plugin, gameManager);
        plugin.getServer().getPluginManager().registerEvents(this.gameListener, plugin);

        // The interval is read once here, so a changed value only applies after the module is
        // enabled again.
        long interval = plugin.getConfigManager().getConfig().getLong("games.auto-event.interval-seconds", 300L);
        long initialDelay = 60L;

        // The first run comes 60 s after enabling, then one run every interval seconds (default
        // 300). auto-event.enabled is checked on each run. startRandomGame declines while a game
        // runs or the cooldown is active, so those runs do nothing.
        this.gameSchedulerTask = plugin.getSchedulerAdapter().runTimer(() -> {
            if (plugin.getConfigManager().getConfig().getBoolean("games.auto-event.enabled", true)) {
                gameManager.startRandomGame();
            }
        }, initialDelay, interval, TimeUnit.SECONDS);

        plugin.getServer().getConsoleSender().sendMessage("§a[AxoChat] §fMódulo de juegos cargado.");
    }

    @Override
    public void disable() {
        // Null checks cover a disable call that comes when enable never ran or did not finish.
        if (gameSchedulerTask != null) {
            gameSchedulerTask.cancel();
        }
        if (gameManager != null) {
            gameManager.stopCurrentGame();
        }
        if (gameListener != null) {
            HandlerList.unregisterAll(gameListener);
        }
        plugin.getServer().getConsoleSender().sendMessage("§c[AxoChat] §fMódulo de juegos descargado.");
    }

    public GameManager getGameManager() {
        return gameManager;
    }
}
