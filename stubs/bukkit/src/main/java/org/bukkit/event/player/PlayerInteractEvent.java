// Stand-in for the Bukkit API: a player clicks, on air or on a block, with the held item.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent {
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private Event.Result useClickedBlock = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block block) {
        super(player);
        this.action = action;
        this.item = item;
        this.block = block;
    }

    public Action getAction() { return action; }

    public ItemStack getItem() { return item; }

    public boolean hasBlock() { return block != null; }

    public Block getClickedBlock() { return block; }

    /**
     * The value is only stored, and nothing here reads it; in Bukkit, DENY stops the clicked block
     * from being used.
     */
    public void setUseInteractedBlock(Event.Result useInteractedBlock) { this.useClickedBlock = useInteractedBlock; }
}
