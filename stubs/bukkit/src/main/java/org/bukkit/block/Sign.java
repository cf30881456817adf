// Stand-in for the Bukkit API: the state of a sign block, with its four lines.
package org.bukkit.block;

public class Sign extends BlockState {
    Sign(Block block) {
        super(block);
    }

    public String[] getLines() {
        return block.lines.clone();
    }

    /** Writes the line on the block at once. */
    public void setLine(int index, String line) {
        block.lines[index] = line;
    }
}
