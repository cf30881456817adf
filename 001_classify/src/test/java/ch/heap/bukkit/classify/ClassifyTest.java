/*
 * Tests the Classify plugin on an in-process Server, with Epilog and Classify loaded from wherever
 * their classes were loaded. Each test gets a fresh server in a JUnit temporary folder. Player
 * activity arrives in two ways: as console lines through run, which Epilog turns into log events,
 * or as timed LogEvents through events, which calls Classify.addEvent directly. The class a player
 * is given is read back from the player-list name, in the form "name [letter]". The private
 * aggregators map is read by reflection to see which players are tracked, and the last two tests
 * drive an Aggregator directly to check how activity is cut into frames.
 */
package ch.heap.bukkit.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import epilog.LogEvent;

class ClassifyTest {
    @TempDir
    File dir;
    Server server;
    Classify classify;
    /**
     * One timestamp per test instance, so every event time in a test is an offset from the same
     * moment, sometimes in the past, as with now − 20000.
     */
    final long now = System.currentTimeMillis();

    @BeforeEach
    void start() throws Exception {
        // start is also called by hand in the middle of a test to restart on the same folder, so
        // the saved state file is read again.
        server = new Server(dir);
        server.start(List.of(codeOf(epilog.Epilog.class), codeOf(Classify.class)));
        classify = (Classify) server.getPluginManager().getPlugin("Classify");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private static File codeOf(Class<?> type) throws Exception {
        // Turns the class's code source, a jar or a classes folder, into a File that Server.start
        // can load as a plugin.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** Runs console lines, a tick apart, and returns what they printed. */
    private String run(String... lines) {
        // System.out is swapped for a buffer and restored in finally, so a failing command can't
        // leave later output going into the buffer.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            for (String line : lines) {
                server.dispatch(line);
                // One tick after each line lets scheduled work run before the next line is
                // dispatched.
                server.tick();
            }
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /** Hands Classify log events from from to to, every step milliseconds. */
    private void events(String name, String player, long from, long to, long step, double move) {
        Player p = server.getPlayer(player);
        for (long time = from; time < to; time += step) {
            Object event = null;
            if (move > 0) {
                Location at = p.getLocation();
                // The target location is a shifted clone because Location.add moves the location
                // it is called on; without the clone, from and to would be the same object.
                event = new PlayerMoveEvent(p, at, at.clone().add(move, 0, 0));
            }
            // The event goes straight to Classify with the chosen time and bypasses Epilog; from
            // now+1000 to now+9000 with step 500 gives 16 events, the last at now+8500, since to
            // is exclusive.
            LogEvent log = new LogEvent(name, event, p, null);
            log.time = time;
            classify.addEvent(log);
        }
    }

    private String listName(String player) {
        return server.getPlayer(player).getPlayerListName();
    }

    private Map<?, ?> aggregators() throws Exception {
        // The field is private, so renaming aggregators in Classify breaks this helper.
        Field field = Classify.class.getDeclaredField("aggregators");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(classify);
    }

    @Test
    void theClassFollowsWhatThePlayerDoes() throws Exception {
        // what players do reaches Classify through Epilog
        run("join alice", "join bob", "join carol", "break alice 1 64 0", "sprint bob on");
        // Three players joined but only alice and bob did something, and the map holds two
        // entries, so joining alone creates no aggregator.
        assertEquals(2, aggregators().size());

        events("BlockBreakEvent", "alice", now + 1000, now + 9000, 500, 0);
        events("PlayerMoveEvent", "bob", now + 1000, now + 9000, 500, 2);
        events("PlayerMoveEvent", "carol", now + 1000, now + 9000, 500, 5);
        // Each player gets one dr_state event a second after the last activity, and the list names
        // are checked only after these.
        for (String player : new String[] {"alice", "bob", "carol"}) events("dr_state", player, now + 10000, now + 10001, 1, 0);
        assertEquals("alice [m]", listName("alice"));
        // bob's moves of 2 per event make him an explorer.
        assertEquals("bob [e]", listName("bob"));
        // moves of 5 or more are not counted
        assertEquals("carol [i]", listName("carol"));

        // A second round of different activity changes alice to build and bob to fight, so the
        // class follows recent activity rather than the first.
        events("BlockPlaceEvent", "alice", now + 11000, now + 20000, 500, 0);
        events("PlayerInteractEvent", "bob", now + 11000, now + 20000, 500, 0);
        events("dr_state", "alice", now + 21000, now + 21001, 1, 0);
        events("dr_state", "bob", now + 21000, now + 21001, 1, 0);
        assertEquals("alice [b]", listName("alice"));
        assertEquals("bob [f]", listName("bob"));
    }

    @Test
    void theIdleHandlerRefreshesAndForgetsPlayersWhoLeft() throws Exception {
        run("join alice", "join bob");
        // Events 20 to 11 seconds in the past give alice [m] at once, without any dr_state event.
        events("BlockBreakEvent", "alice", now - 20000, now - 11000, 500, 0);
        assertEquals("alice [m]", listName("alice"));
        events("BlockBreakEvent", "bob", now - 5000, now - 4000, 500, 0);
        run("quit bob");
        // Twenty ticks let the idle handler run: alice, with nothing since now − 11500, falls back
        // to [i], and bob's entry is dropped because he quit.
        for (int i = 0; i < 20; i++) server.tick();
        assertEquals("alice [i]", listName("alice"));
        assertEquals(1, aggregators().size());
        assertTrue(aggregators().containsKey(server.getPlayer("alice").getUniqueId()));
    }

    @Test
    void hideKeepsTheClassOutOfTheListAndIsSaved() throws Exception {
        run("join alice");
        assertEquals("[alice] hide on\n", run("alice /classify hide on"));
        events("BlockBreakEvent", "alice", now - 9000, now, 500, 0);
        // With hide on, the list name stays bare even after mining events.
        assertEquals("alice", listName("alice"));
        assertEquals("[alice] hide on\n", run("alice /classify hide read"));

        server.stop();
        // Stopping and calling start again reloads from the same folder, so hide on must come back
        // from the saved state.
        start();
        assertEquals("[alice] hide on\n", run("join alice", "alice /classify hide"));
        assertEquals("[alice] hide off\n", run("alice /classify hide off"));
        // Turning hide off adds no class at once; the name gains one only after the next dr_state
        // events, here at now − 3000 and now − 1000.
        assertEquals("alice", listName("alice"));
        events("dr_state", "alice", now - 3000, now, 2000, 0);
        assertEquals("alice [i]", listName("alice"));

        // a state file that cannot be read is kept aside, not overwritten on stop
        server.stop();
        // Truncated JSON that can't be parsed.
        Files.writeString(new File(dir, "Classify/state.json").toPath(), "{\"hiddenPlayers\":[");
        start();
        server.stop();
        assertEquals("{\"hiddenPlayers\":[", Files.readString(new File(dir, "Classify/state.json.bad").toPath()));
    }

    @Test
    void helpAndUsage() {
        assertEquals("[alice] classes: [m]ine [b]uild [f]ight [e]xplore [i]dle\n[alice] /classify hide [on | off | read]\n"
                + "[alice] more information on mc.server.example\n", run("join alice", "alice /classify help"));
        String usage = "[alice] /classify help | hide [on | off | read]\n";
        // Both no argument and an unknown one print the same usage line.
        assertEquals(usage, run("alice /classify"));
        assertEquals(usage, run("alice /classify what"));
    }

    @Test
    void framesCloseAfterTheirLengthAndAtMostEightAtOnce() {
        // Aggregator is an inner class, so it is made through a Classify instance.
        Classify.Aggregator agg = classify.new Aggregator();
        // The first call only opens a frame starting at 1000, so nothing closes.
        assertFalse(agg.manageFrames(1000));
        assertFalse(agg.manageFrames(2000));
        // 2000 is still inside the frame opened at 1000, and 2001 closes it: a frame spans 1000 ms
        // and closes only once time passes its end.
        assertTrue(agg.manageFrames(2001));
        assertEquals(1, agg.frames.size());
        assertTrue(agg.manageFrames(60000));
        // The gap from 2001 to 60000 spans far more than eight frames, yet only eight are held.
        assertEquals(8, agg.frames.size());
        // after a long gap the next frame starts now
        assertFalse(agg.manageFrames(60999));
        // 60999 stays in the frame begun at 60000, and 61001 closes it.
        assertTrue(agg.manageFrames(61001));
    }

    @Test
    void toggleSecondsAreCarriedAcrossFrames() {
        Classify.Aggregator agg = classify.new Aggregator();
        agg.manageFrames(1000);
        // Sprint turns on at 1500 and is never turned off, so it keeps counting into the next
        // frame.
        agg.addToggle("PlayerToggleSprintEvent", 1500, true, agg.sprint);
        agg.manageFrames(3001);
        // varPos maps an event name to its column in each frame's array.
        int sprint = classify.varPos.get("PlayerToggleSprintEvent");
        List<double[]> frames = new ArrayList<double[]>(agg.frames);
        // 0.5 s, then 1 s, standardized with center 0.5 and scale 0.5
        assertEquals(0.0, frames.get(0)[sprint], 1e-9);
        assertEquals(1.0, frames.get(1)[sprint], 1e-9);
        // The expected window value 0.5 equals the mean of the two frames' 0.0 and 1.0.
        assertEquals(0.5, agg.getWindow()[sprint], 1e-9);
    }
}
