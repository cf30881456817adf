// Stand-in for the Bukkit API: the state of a block.
package org.bukkit.block;

import org.bukkit.material.MaterialData;

public class BlockState {
    final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    public MaterialData getData() {
        return this instanceof Sign ? new org.bukkit.material.Sign(block.attachedFace) : new MaterialData();
    }
}
