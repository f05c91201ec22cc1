/*
 * Runs the games feature as a module that can be switched on and off. enable creates a GameManager
 * and a GameListener, registers the listener, and starts an OnlinePlayerTask. The task waits 60
 * seconds, then repeats at the configured interval and starts a random game on each run while
 * auto-events are enabled. disable undoes these steps in order: it stops the task, ends the
 * current game and unregisters the listener. The games command is wrapped in ModuleCommand, so it
 * stays registered but goes inert while the module is disabled.
 */
package org.bralevan.axochat.games;

import java.util.concurrent.TimeUnit;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.GamesCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.utils.OnlinePlayerTask;
import org.bukkit.event.HandlerList;

public class GamesModule extends org.bralevan.axochat.module.Module {
    private GameManager gameManager;
    private GameListener gameListener;
    private OnlinePlayerTask gameSchedulerTask;
    private boolean commandsRegistered;

    public GamesModule(AxoChat plugin) {
        super(plugin, "games");
    }

    @Override
    public void registerCommands() {
        // The flag stops the command from being registered a second time if registerCommands is
        // called again for this instance.
        if (!commandsRegistered) {
            plugin.registerCommand("games", new ModuleCommand("games", this, new GamesCommand(plugin)));
            commandsRegistered = true;
        }
    }

    @Override
    public void enable() {
        gameManager = new GameManager(plugin);
        gameListener = new GameListener(plugin, gameManager);

        // Registrar listeners
        plugin.getServer().getPluginManager().registerEvents(gameListener, plugin);

        // The interval is read only when the module is enabled, so a changed value takes effect at
        // the next enable (default 300 seconds).
        long interval = plugin.getConfigManager().getConfig().getLong("games.auto-event.interval-seconds", 300);
        long initialDelay = 60; // 1 minuto

        gameSchedulerTask = new OnlinePlayerTask(
                plugin,
                () -> {
                    // The enabled flag is read on every run instead of once, so turning
                    // auto-events off in the config skips later runs without restarting the task.
                    if (plugin.getConfigManager().getConfig().getBoolean("games.auto-event.enabled", true)) {
                        gameManager.startRandomGame();
                    }
                },
                gameManager::stopCurrentGame,
                initialDelay,
                interval,
                TimeUnit.SECONDS
        );

        gameSchedulerTask.start();
        
        plugin.getServer().getConsoleSender().sendMessage("§a[AxoChat] §fMódulo de juegos cargado.");
    }

    @Override
    public void disable() {
        // The null checks let disable run safely even if enable never ran or failed partway.
        if (gameSchedulerTask != null) {
            gameSchedulerTask.stop();
            gameSchedulerTask = null;
        }

        if (gameManager != null) {
            gameManager.stopCurrentGame();
        }

        if (gameListener != null) {
            // The fields are not cleared, so getGameManager still returns the old manager after
            // disable.
            HandlerList.unregisterAll(gameListener);
        }

        plugin.getServer().getConsoleSender().sendMessage("§c[AxoChat] §fMódulo de juegos descargado.");
    }

    /**
     * This returns null until enable has run for the first time.
     */
    public GameManager getGameManager() {
        return gameManager;
    }
}
