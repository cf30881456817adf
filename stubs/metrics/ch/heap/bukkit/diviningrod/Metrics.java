// Stand-in for the plug-in statistics service that DiviningRod reports to. Nothing is uploaded:
// every 1200 ticks each graph is written as one line through the plug-in's logger,
// "GRAPH: COLUMN=VALUE ...", and each plotter is reset as after an upload.
package ch.heap.bukkit.diviningrod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Metrics {
    private final Plugin plugin;
    private final List<Graph> graphs = new ArrayList<Graph>();

    public Metrics(Plugin plugin) throws IOException {
        this.plugin = plugin;
    }

    public Graph createGraph(String name) {
        Graph graph = new Graph(name);
        graphs.add(graph);
        return graph;
    }

    /**
     * Each call schedules one more task; the real statistics class returns a boolean, skips a
     * second start and opted-out servers, and posts asynchronously every 15 minutes, the first
     * time at once.
     */
    public void start() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Graph graph : graphs) {
                    StringBuilder line = new StringBuilder(graph.name + ":");
                    for (Plotter plotter : graph.plotters) {
                        line.append(" ").append(plotter.getColumnName()).append("=").append(plotter.getValue());
                    }
                    plugin.getLogger().info(line.toString());
                    for (Plotter plotter : graph.plotters) {
                        plotter.reset();
                    }
                }
            }
        }.runTaskTimer(plugin, 1200, 1200);
    }

    public static class Graph {
        private final String name;
        private final List<Plotter> plotters = new ArrayList<Plotter>();

        private Graph(String name) {
            this.name = name;
        }

        public void addPlotter(Plotter plotter) {
            plotters.add(plotter);
        }
    }

    public static abstract class Plotter {
        private final String name;

        public Plotter(String name) {
            this.name = name;
        }

        public String getColumnName() {
            return name;
        }

        public abstract int getValue();

        public void reset() {
        }
    }
}
