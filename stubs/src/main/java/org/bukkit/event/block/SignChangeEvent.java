// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel = false;
    private final Player player;
    private final List<Component> adventure$lines;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventure$lines) {
        super(theBlock);
        this.player = thePlayer;
        this.adventure$lines = adventure$lines;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return adventure$lines; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
