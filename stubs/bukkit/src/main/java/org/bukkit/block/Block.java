// Stand-in for the Bukkit API: a block of the world. The world keeps one object per position.
package org.bukkit.block;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    Material type = Material.AIR;
    // the side a sign hangs on: DOWN for a post, the wall's side for a wall sign
    BlockFace attachedFace = BlockFace.DOWN;
    final String[] lines = {"", "", "", ""};

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() { return type; }

    public void setType(Material type) {
        setType(type, BlockFace.DOWN);
    }

    /** Sets the block; a sign gets the face it is attached on, and empty lines. */
    public void setType(Material type, BlockFace attachedFace) {
        this.type = type;
        this.attachedFace = attachedFace;
        Arrays.fill(lines, "");
    }

    public BlockState getState() {
        return type == Material.SIGN_POST || type == Material.WALL_SIGN ? new Sign(this) : new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A new copy each call. */
    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
