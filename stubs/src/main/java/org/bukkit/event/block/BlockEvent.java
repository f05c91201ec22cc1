// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event {
    protected Block block;

    public BlockEvent(Block theBlock) {
        this.block = theBlock;
    }

    public final Block getBlock() { return block; }
}
