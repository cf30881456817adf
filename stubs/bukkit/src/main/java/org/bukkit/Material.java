// Stand-in for the Bukkit API: the materials the plug-ins and the console use.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS, COBBLESTONE, WOOD, LOG, SAND, GLASS, TORCH,
    SIGN, SIGN_POST, WALL_SIGN, STICK, COMPASS
}
