// Stand-in for the Bukkit API: a sign's material data, which knows the face it is attached on.
package org.bukkit.material;

import org.bukkit.block.BlockFace;

public class Sign extends MaterialData {
    private final BlockFace attachedFace;

    public Sign(BlockFace attachedFace) {
        this.attachedFace = attachedFace;
    }

    /** DOWN for a sign post, the side it hangs on for a wall sign. */
    public BlockFace getAttachedFace() { return attachedFace; }
}
