// Stand-in for the Bukkit API: a player's nine hot-bar slots and the held slot. Empty slots hold air.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] items = new ItemStack[9];
    private int heldSlot = 0;

    public PlayerInventory() {
        clear();
    }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? new ItemStack(Material.AIR) : item;
    }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) { this.heldSlot = slot; }

    public ItemStack getItemInHand() { return items[heldSlot]; }

    public void setItemInHand(ItemStack item) { setItem(heldSlot, item); }

    /** The stacks that are not air. */
    public List<ItemStack> getContents() {
        List<ItemStack> contents = new ArrayList<>();
        for (ItemStack item : items) {
            if (item.getType() != Material.AIR) contents.add(item);
        }
        return contents;
    }

    public void clear() {
        for (int i = 0; i < items.length; i++) setItem(i, null);
    }
}
