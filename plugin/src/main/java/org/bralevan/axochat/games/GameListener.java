/*
 * Feeds chat from the asynchronous chat event into the game manager when the synchronous chat
 * pipeline is off. The handler copies the sender and the text, then hands off to the scheduler
 * tied to that player. There it checks for a running game and passes the message on as a possible
 * answer.
 */
package org.bralevan.axochat.games;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Bridges chat events to the active game.
 */
public class GameListener implements Listener {

    private final AxoChat plugin;
    private final GameManager gameManager;

    public GameListener(AxoChat plugin, GameManager gameManager) {
        this.plugin = plugin;
        this.gameManager = gameManager;
    }

    /**
     * ignoreCancelled means a message that the LOW moderation listeners rejected never counts as a
     * game answer.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) {
            return;
        }
        Player player = event.getPlayer();
        String msg = event.getMessage();
        plugin.getSchedulerAdapter().runAt(player, () -> {
            if (gameManager.getCurrentGame() != null) {
                gameManager.onPlayerChat(player, msg);
            }
        });
    }
}
