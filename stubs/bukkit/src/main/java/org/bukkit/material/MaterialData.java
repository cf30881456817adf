// Stand-in for the Bukkit API: the material data of a block; only signs carry any here.
package org.bukkit.material;

public class MaterialData {
}
