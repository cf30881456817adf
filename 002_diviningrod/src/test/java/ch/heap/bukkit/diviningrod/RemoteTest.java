/*
 * Tests DiviningRod's link to the logging server through Epilog: what it sends (token, state,
 * inventory events, tag-usage reports) and how tags sent back are merged into the rod's targets.
 * The exchange is seen through Epilog's folder. Each post is a JSON line in Epilog/sent.log, and
 * text written to Epilog/reply.json comes back as events, so tests write a reply and wait 100
 * ticks. Other tests call Remote.setTagsFromServer or addTagUsage directly and check TagTargets
 * and Tags, or build a bare DiviningRod to read version suffixes.
 */
package ch.heap.bukkit.diviningrod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginDescriptionFile;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteTest {
    @TempDir
    File dir;
    Game game;
    String world;

    @BeforeEach
    void start() throws Exception {
        game = new Game(dir, true);
        world = game.server.getWorlds().get(0).getUID().toString();
    }

    @AfterEach
    void stop() {
        game.server.stop();
    }

    private String at(int x, int priority) {
        // A target at y 64, z 0 in the first world; from a player at the origin its expected
        // distance is |x| less 0.8.
        return "{\"world\":\"" + world + "\",\"x\":" + x + ",\"y\":64,\"z\":0,\"priority\":" + priority + "}";
    }

    private JSONObject lastSent() throws Exception {
        List<String> lines = Files.readAllLines(new File(dir, "Epilog/sent.log").toPath());
        // The last line is the most recent post; an empty log throws.
        return new JSONObject(lines.get(lines.size() - 1));
    }

    @Test
    void epilogConnectionAndTagsFromTheLoggingServer() throws Exception {
        game.run("join alice", "give alice STICK", "alice /dr spawn");
        game.ticks(100);
        JSONObject sent = lastSent();
        // The token before any reply is "na 1.0"; after a reply carrying dr_token t1, the next
        // post uses t1.
        assertEquals("na 1.0", sent.getJSONObject("info").getString("dr_token"));
        JSONArray events = sent.getJSONArray("events");
        assertEquals("dr_state", events.getJSONObject(0).getString("eventName"));
        assertTrue(events.getJSONObject(0).getJSONObject("data").has("userAliases"));
        JSONObject last = events.getJSONObject(events.length() - 1);
        assertEquals("inventoryChange", last.getString("eventName"));
        // The held rod is reported as DiviningRod:<tag>.
        assertEquals("DiviningRod:spawn", last.getString("item"));

        Files.writeString(new File(dir, "Epilog/reply.json").toPath(), "[{\"eventName\":\"dr_tagTargets\",\"data\":{\"tags\":{\"mine\":["
                + at(10, 1) + "," + at(-20, 2) + "]},\"dr_token\":\"t1\"}}]");
        game.ticks(100);
        assertTrue(game.run("alice /dr list").contains(" mine "));
        game.run("alice /dr mine");
        // The priority-2 target at x −20 wins over the nearer priority-1 target at x 10.
        assertEquals("§Fmine: 19.2", game.held("alice"));
        game.ticks(100);
        assertEquals("t1", lastSent().getJSONObject("info").getString("dr_token"));

        Files.writeString(new File(dir, "Epilog/reply.json").toPath(),
                "[{\"eventName\":\"dr_tagTargets\",\"data\":{\"diff\":true,\"tags\":{\"mine\":null}}}]");
        game.ticks(100);
        assertFalse(game.run("alice /dr list").contains(" mine "));
    }

    private static Map<String, Object> data(Object... pairs) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException, and
        // each key must be a String.
        for (int i = 0; i < pairs.length; i += 2) data.put((String) pairs[i], pairs[i + 1]);
        return data;
    }

    @Test
    void serverTagsMergeReplaceAndStack() {
        game.run("join alice", "join bob", "join carol", "move bob 10 64 0", "move carol 20 64 0");
        Remote remote = game.rod.remote;
        TagTargets targets = game.rod.tagTargets;

        remote.setTagsFromServer(data("tags", new JSONObject("{\"a\":[" + at(1, 0) + "],\"b\":[" + at(2, 0) + "]}")));
        remote.setTagsFromServer(data("tags", new JSONObject("{\"c\":[" + at(3, 0) + "]}"), "diff", true));
        remote.setTagsFromServer(data("tags", new JSONObject("{\"a\":null}"), "diff", true));
        // The diff replies merged c into a and b and then deleted a.
        assertEquals(List.of("b", "c"), new ArrayList<String>(new java.util.TreeSet<String>(targets.serverTags.keySet())));
        remote.setTagsFromServer(data("tags", new JSONObject("{\"d\":[" + at(4, 0) + "]}")));
        // Without diff, the whole map is replaced.
        assertEquals(List.of("d"), new ArrayList<String>(targets.serverTags.keySet()));

        // a player's own tags come before the server's
        String alice = game.player("alice").getUniqueId().toString();
        remote.setTagsFromServer(data("playerTags", new JSONObject("{\"" + alice + "\":{\"d\":[" + at(5, 0) + "]}}")));
        // alice's own d at x 5 wins over the server's nearer d at x 4, 5 − 0.8 = 4.2; bob, at x
        // 10, has only the server's, 6 − 0.8 = 5.2.
        assertEquals(4.2, game.rod.tags.tagQuery("d", game.player("alice")).distance, 1e-9);
        assertEquals(5.2, game.rod.tags.tagQuery("d", game.player("bob")).distance, 1e-9);

        // an attribute tag points at the players, its value being their priority
        String carol = game.player("carol").getUniqueId().toString();
        remote.setTagsFromServer(data("playerAttributes", new JSONObject("{\"" + alice + "\":{\"strong\":1},\"" + carol + "\":{\"strong\":2}}")));
        // alice and carol are both 10 from bob, so carol's higher value 2 decides.
        assertEquals(game.player("carol"), game.rod.tags.tagQuery("strong", game.player("bob")).target.player);

        remote.setTagsFromServer(data("aliases", new JSONObject("{\"dig\":\"-d\"}")));
        // Aliases from the server resolve like config ones: dig becomes the negated d.
        assertTrue(game.rod.tags.parse("dig").neg);
    }

    @Test
    void tagUsageIsCountedReportedAndKept() throws Exception {
        List<String> reports = new ArrayList<String>();
        // Collects messages logged on the DiviningRod logger; it is removed in finally so it
        // doesn't outlive the test.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { reports.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger.getLogger("DiviningRod").addHandler(handler);
        try {
            game.run("join alice", "give alice STICK", "alice /dr spawn", "move alice 1 64 0", "move alice 2 64 0", "move alice 3 64 0");
            // Three moves 5 ticks apart after /dr spawn count at least 20 ticks of use.
            long ticks = game.rod.remote.tagUsage.get("spawn");
            assertTrue(ticks >= 20);
            game.ticks(1200);
            // After 1200 ticks the report gives seconds, ticks / 20, and the counter restarts at
            // 0.
            assertTrue(reports.contains("Tag Usage [seconds]: spawn=" + ticks / 20), reports.toString());
            assertEquals(0, game.rod.remote.tagUsage.get("spawn"));

            // Five moves give four 5-tick steps, 20 ticks in all.
            game.run("move alice 4 64 0", "move alice 5 64 0", "move alice 6 64 0", "move alice 7 64 0", "move alice 8 64 0");
            game.server.stop();
            // the first move after the long pause adds nothing
            assertEquals(20, new JSONObject(Files.readString(new File(dir, "DiviningRod/state.json").toPath()))
                    .getJSONObject("tagUsage").getLong("spawn"));
            reports.clear();
            game = new Game(dir, true);
            game.ticks(1200);
            // The saved 20 ticks are loaded back and reported as 1 second.
            assertTrue(reports.contains("Tag Usage [seconds]: spawn=1"), reports.toString());
        } finally {
            Logger.getLogger("DiviningRod").removeHandler(handler);
        }
    }

    @Test
    void tagUsageKeys() {
        game.run("join alice");
        Remote remote = game.rod.remote;
        game.rod.tags.blacklist.add("op");
        for (String tag : new String[] {"player", "@bob", "#home", "-spawn", "nosuch", "op"}) {
            // Each tag is counted under a key: player as itself, @name as @player, #tag as #sign,
            // a negated tag with its minus; the unknown tag and the blacklisted op aren't counted.
            remote.addTagUsage(tag, game.player("alice"), 3);
        }
        // @carol adds its 2 to the same @player key, giving 5.
        remote.addTagUsage("@carol", game.player("alice"), 2);
        Map<String, Long> expected = new HashMap<String, Long>();
        expected.put("player", 3L);
        expected.put("@player", 5L);
        expected.put("#sign", 3L);
        expected.put("-spawn", 3L);
        assertEquals(expected, remote.tagUsage);
    }

    @Test
    void versionSuffixes() {
        DiviningRod dev = withVersion("1.0-dev");
        // -dev turns stats off and bukkitMode off; -bkt turns stats on and makes epilogURL give
        // the Bukkit plugin page.
        assertFalse(dev.statsEnabled);
        assertFalse(dev.bukkitMode);
        DiviningRod bkt = withVersion("1.0-bkt");
        assertTrue(bkt.statsEnabled);
        assertEquals("http://dev.bukkit.org/bukkit-plugins/epilog/", bkt.epilogURL());
    }

    private DiviningRod withVersion(String version) {
        DiviningRod plugin = new DiviningRod();
        String yml = "name: DiviningRod\nversion: " + version + "\nmain: ch.heap.bukkit.diviningrod.DiviningRod\n";
        // init attaches the plugin by hand to the running server, a description parsed from YAML
        // and the test folder; versionCheck then reads the version suffix.
        plugin.init(game.server, new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))), dir, null);
        plugin.versionCheck();
        return plugin;
    }
}
