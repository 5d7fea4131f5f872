// Stand-in for the Bukkit API, written from what ServerSystem calls; not the real Bukkit.
package org.bukkit.event.block;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class BlockBreakEvent extends Event {
    private final Player player;
    private final World.Block block;

    public BlockBreakEvent(Player player, World.Block block) {
        this.player = player;
        this.block = block;
    }

    public Player getPlayer() {
        return player;
    }

    public World.Block getBlock() {
        return block;
    }
}
