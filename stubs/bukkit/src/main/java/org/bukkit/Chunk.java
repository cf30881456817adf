// Stand-in for the Bukkit API: a chunk of the world. The stand-in world keeps every chunk loaded,
// so a chunk carries nothing.
package org.bukkit;

public class Chunk {
}
