// Stand-in for the Bukkit API: a click on an item in an inventory.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final ItemStack current;

    public InventoryClickEvent(ItemStack current) {
        this.current = current;
    }

    public ItemStack getCurrentItem() { return current; }
}
