// Stand-in for the Bukkit API: a player known to the server, online or not. The server keeps one
// object per uuid, and it is the online Player itself.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    String name;
    private final UUID uuid;
    boolean online;

    public OfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public UUID getUniqueId() { return uuid; }

    public boolean isOnline() { return online; }

    public Player getPlayer() {
        return online && this instanceof Player ? (Player) this : null;
    }
}
