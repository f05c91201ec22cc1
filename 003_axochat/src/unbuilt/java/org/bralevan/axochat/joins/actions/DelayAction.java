package org.bralevan.axochat.joins.actions;

import org.bralevan.axochat.joins.Action;
import org.bukkit.entity.Player;

/**
 * Marks a pause in the sequence. It is stored in ticks at 20 per second, e.g. 3 seconds become 60
 * ticks.
 */
public class DelayAction implements Action {
    private final long ticks;

    public DelayAction(long seconds) {
        this.ticks = seconds * 20;
    }

    public long getTicks() {
        return ticks;
    }

    @Override
    public void execute(Player player) {
        // Delay is handled by the JoinsManager, this is just a marker for the action queue.
    }
}
