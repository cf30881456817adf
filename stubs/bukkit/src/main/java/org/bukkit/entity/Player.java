// Stand-in for the Bukkit API: a player. The server keeps one object per uuid, online or not.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends OfflinePlayer implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private Location location;
    private String playerListName;
    private boolean sneaking, op;
    private double health = 20;

    public Player(String name, UUID uuid) {
        super(name, uuid);
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + getName() + "] " + message);
    }

    /** A new copy each call. */
    public Location getLocation() { return location.clone(); }

    public void teleport(Location location) { this.location = location.clone(); }

    public World getWorld() { return location.getWorld(); }

    public String getPlayerListName() { return playerListName; }

    public void setPlayerListName(String name) { this.playerListName = name; }

    public PlayerInventory getInventory() { return inventory; }

    public ItemStack getItemInHand() { return inventory.getItemInHand(); }

    public void setItemInHand(ItemStack item) { inventory.setItemInHand(item); }

    public boolean isSneaking() { return sneaking; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public boolean isOp() { return op; }

    public void setOp(boolean op) { this.op = op; }

    public boolean isDead() { return health <= 0; }

    /**
     * There is no range check here. Bukkit throws for health below zero or above the maximum,
     * while this stub stores any value.
     */
    public void setHealth(double health) { this.health = health; }
}
