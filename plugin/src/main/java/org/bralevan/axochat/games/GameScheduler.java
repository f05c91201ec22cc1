package org.bralevan.axochat.games;

import org.bukkit.scheduler.BukkitRunnable;

public class GameScheduler extends BukkitRunnable {
    
    private final GameManager gameManager;
    
    public GameScheduler(GameManager gameManager) {
        this.gameManager = gameManager;
    }
    
    /**
     * The flag is read on every run; a missing key counts as enabled, so games start by default.
     */
    @Override
    public void run() {
        // Verifica se o evento automático está habilitado
        if (gameManager.getPlugin().getConfigManager().getConfig().getBoolean("games.auto-event.enabled", true)) {
            // Inicia um evento aleatório
            gameManager.startRandomGame();
        }
    }
}
