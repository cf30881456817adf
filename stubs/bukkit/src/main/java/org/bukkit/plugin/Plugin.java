// Stand-in for the Bukkit API: a plug-in as other plug-ins and the scheduler see it.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    boolean isEnabled();
}
