// Stand-in for the Bukkit API: a task run on the server's ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public void runTaskLater(Plugin plugin, long delay) {
        plugin.getServer().schedule(plugin, this, delay, 0);
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        plugin.getServer().schedule(plugin, this, delay, period);
    }

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
