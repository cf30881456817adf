// Stand-in for the Bukkit API: a player writes a sign; the lines are set after the event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SignChangeEvent extends BlockEvent {
    public SignChangeEvent(Block block, Player player) {
        super(block, player);
    }
}
