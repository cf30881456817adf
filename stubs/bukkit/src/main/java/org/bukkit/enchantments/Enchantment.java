// Stand-in for the Bukkit API: an enchantment, known by its name.
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment ARROW_INFINITE = new Enchantment("ARROW_INFINITE");

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
