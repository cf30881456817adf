// Stand-in for the Bukkit API: the one world of the stand-in server. Blocks are air until set.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
    private final String name;
    private final UUID uid;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private Location spawn;
    long fullTime;

    public World(String name) {
        this.name = name;
        // derived from the name, so that saved targets find the world again after a restart
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0, 64, 0);
    }

    public String getName() { return name; }

    public UUID getUID() { return uid; }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    public long getFullTime() { return fullTime; }

    /** Every chunk of the stand-in world is loaded. */
    public boolean isChunkLoaded(int x, int z) { return true; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }
}
