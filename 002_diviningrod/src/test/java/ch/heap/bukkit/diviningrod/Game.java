package ch.heap.bukkit.diviningrod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;

/** The stand-in server in-process, with Epilog (when asked) and DiviningRod loaded from their builds. */
class Game {
    final Server server;
    final DiviningRod rod;

    Game(File folder, boolean withEpilog) throws Exception {
        server = new Server(folder);
        List<File> plugins = new ArrayList<File>();
        if (withEpilog) plugins.add(codeOf(Class.forName("epilog.Epilog")));
        plugins.add(codeOf(DiviningRod.class));
        server.start(plugins);
        rod = (DiviningRod) server.getPluginManager().getPlugin("DiviningRod");
        ticks(20);
    }

    private static File codeOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Runs console lines as the console does, 5 ticks apart, and returns what they printed. */
    String run(String... lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) {
                server.dispatch(line);
                ticks(5);
            }
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    Player player(String name) {
        return server.getPlayer(name);
    }

    /** The name of the item the player holds, less the "§0" that marks a name refreshed unchanged. */
    String held(String name) {
        ItemMeta meta = player(name).getItemInHand().getItemMeta();
        return meta.getDisplayName().replaceAll("§0$", "");
    }
}
