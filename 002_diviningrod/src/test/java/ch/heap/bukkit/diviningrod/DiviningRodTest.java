/*
 * Tests the DiviningRod plugin through Game, which runs a Server with DiviningRod loaded (and
 * Epilog too unless told otherwise), dispatches console lines five ticks apart and reads the name
 * of the item a player holds. A rod is a stick whose lore holds its tag and whose display name
 * shows the tag and the distance to the chosen target. Most checks therefore compare that name
 * after moves, clicks and commands. Other tests reach into the plugin's fields (tags, targetLock,
 * signTagTargets, the player sets) or read files the plugin and Epilog write in the temporary
 * folder. Several stop the server and build a new Game on the same folder to check what is saved.
 */
package ch.heap.bukkit.diviningrod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiviningRodTest {
    @TempDir
    File dir;
    Game game;

    @BeforeEach
    void start() throws Exception {
        game = new Game(dir, true);
    }

    @AfterEach
    void stop() {
        game.server.stop();
    }

    private UUID uid(String name) {
        return game.player(name).getUniqueId();
    }

    @Test
    void makingARod() {
        game.run("join alice", "give alice STICK", "alice /dr spawn");
        ItemMeta meta = game.player("alice").getItemInHand().getItemMeta();
        assertEquals(List.of("spawn"), meta.getLore());
        // The name is the formatting code §F (white), then the tag and the distance to one
        // decimal, 0.0 here.
        assertEquals("§Fspawn: 0.0", meta.getDisplayName());

        // /dr stick turns the rod back into a plain stick, with lore and name removed.
        game.run("alice /dr stick");
        meta = game.player("alice").getItemInHand().getItemMeta();
        assertNull(meta.getLore());
        assertNull(meta.getDisplayName());

        // an empty hand gets a stick
        game.run("hold alice 1", "alice /dr player");
        assertEquals(Material.STICK, game.player("alice").getItemInHand().getType());
        assertEquals("§Fplayer: ∞", game.held("alice"));

        assertTrue(game.run("alice /dr x").contains("[alice] the tag 'x' is not valid. Try /dr list"));
        // Only a stick can become a rod; the message names the held material.
        assertTrue(game.run("give alice STONE", "alice /dr spawn").contains("[alice] STONE can't be turned into a divining rod"));
        // The first run writes a default config.yml, which the next test overwrites before a
        // restart.
        assertTrue(new File(dir, "DiviningRod/config.yml").exists());
    }

    @Test
    void configListsStringsAliasesAndBlockedTags() throws Exception {
        game.server.stop();
        // The blacklist is one space-separated string rather than a list, give-sticks is off, and
        // home is an alias for the negated spawn.
        Files.writeString(new File(dir, "DiviningRod/config.yml").toPath(),
                "tag-whitelist: [spawn, player, home]\ntag-blacklist: spawn  op\ngive-sticks: false\naliases:\n  home: -spawn\n");
        game = new Game(dir, true);

        // With give-sticks off an empty hand is refused, and this check comes before the
        // blocked-tag check.
        assertTrue(game.run("join alice", "alice /dr spawn").contains("[alice] AIR can't be turned into a divining rod"));
        assertTrue(game.run("give alice STICK", "alice /dr spawn").contains("[alice] the tag 'spawn' was blocked by the server admin"));
        // spawn is left out because it is blacklisted, and op because it is not whitelisted;
        // @<player> and #<signtag> follow the named tags.
        assertEquals("[alice] available tags: home player @<player> #<signtag>\n", game.run("alice /dr list"));

        Tags.TagInfo home = game.rod.tags.parse("-home");
        // Negating an alias whose target is already negated cancels out: -home gives spawn with
        // neg false, while home alone keeps the alias's minus.
        assertEquals("spawn", home.tag);
        assertFalse(home.neg);
        assertTrue(game.rod.tags.parse("home").neg);
        // Although home resolves to the blacklisted spawn, parse reports it as not blocked, while
        // op stays blocked with the minus sign in front.
        assertFalse(home.isBlocked());
        assertTrue(game.rod.tags.parse("-op").isBlocked());
        // a blocked tag finds nothing
        assertEquals(Double.POSITIVE_INFINITY, game.rod.tags.tagQuery("spawn", game.player("alice")).distance);
    }

    @Test
    void theRodPointsAndTurnsNeutralWhenItLeavesTheHand() {
        game.run("join alice", "join bob", "move bob 10 64 0", "give alice STICK", "alice /dr player");
        // Every distance expected here fits the straight-line distance less 0.8 and never shows
        // below 0.0: bob at 10 64 0 and alice at the origin give 10 − 0.8 = 9.2.
        assertEquals("§Fplayer: 9.2", game.held("alice"));

        // height counts only in 3d
        game.run("move bob 20 64 5", "move alice 0 70 0");
        // In 2d the height is dropped: √(20² + 5²) ≈ 20.6, less 0.8, gives 19.8; with 3d on, the
        // 6-block rise is added, √(400 + 25 + 36) ≈ 21.5, giving 20.7.
        assertEquals("§Fplayer: 19.8", game.held("alice"));
        game.run("alice /dr 3d on", "move alice 0 70 0");
        assertEquals("§Fplayer: 20.7", game.held("alice"));

        // "-" picks the farthest
        game.run("join carol", "alice /dr -player");
        // With carol also online, -player keeps bob, the farther one.
        assertEquals("§F-player: 20.7", game.held("alice"));

        game.run("inventory alice 0");
        // Opening the inventory turns the held rod neutral, named DiviningRod.
        assertEquals("DiviningRod", game.held("alice"));
        // A reference to the item is kept so its name can still be checked after it has been
        // dropped or lost on death.
        ItemStack rod = game.player("alice").getItemInHand();
        game.run("move alice 0 70 1", "drop alice");
        assertEquals("DiviningRod", rod.getItemMeta().getDisplayName());
        game.run("give alice STICK", "alice /dr spawn");
        rod = game.player("alice").getItemInHand();
        game.run("die alice");
        assertEquals("DiviningRod", rod.getItemMeta().getDisplayName());
    }

    @Test
    void rightClickTellsTheTargetAtMostEveryTenTicks() {
        game.run("join alice", "join bob", "move bob 10 64 0", "give alice STICK", "alice /dr player");
        // The reply gives the tag, the distance, the target count in brackets and the target's
        // name.
        assertEquals("[alice] player: 9.2 (1) bob\n", game.run("click alice right"));
        // Only five ticks after the first click, so it prints nothing.
        assertEquals("", game.run("click alice right"));
        // Ten more ticks, plus the five that run adds after the previous line, put the next click
        // past the limit.
        game.ticks(10);
        assertEquals("[alice] player: 9.2 (1) bob\n", game.run("click alice right"));
    }

    @Test
    void listAndUsage() throws Exception {
        assertEquals("[alice] available tags: op player spawn @<player> #<signtag>\n", game.run("join alice", "alice /dr list"));
        assertTrue(game.run("alice /dr usage").contains("[alice] /dr advanced [on | off | read]"));
        // No argument prints the one-line summary of subcommands.
        assertEquals("[alice] /dr <tag> | list | usage | hide | 3d | advanced [on | off | read]\n", game.run("alice /dr"));

        game.server.stop();
        // Without Epilog, the list ends with a hint to install it.
        game = new Game(dir, false);
        assertTrue(game.run("join alice", "alice /dr list")
                .contains("[alice] for more tags, install Epilog: http://epilog-docs.example/?p=epilog-manual"));
    }

    @Test
    void opPlayerNameAndSpawnTargets() {
        game.run("join alice", "join bob", "join carol", "move bob 10 64 0", "move carol 20 64 0", "give alice STICK", "alice /dr op");
        // No player is op yet, so op finds nothing.
        assertEquals("§Fop: ∞", game.held("alice"));
        game.run("alice /op carol", "move alice 0 64 1");
        // carol at 20 64 0 from alice at 0 64 1 is about 20.02, less 0.8, giving 19.2.
        assertEquals("§Fop: 19.2", game.held("alice"));
        game.run("alice /deop carol", "alice /op bob", "move alice 0 64 0");
        // After deop carol and op bob, the rod points at bob.
        assertEquals("§Fop: 9.2", game.held("alice"));

        game.run("alice /dr @carol");
        assertEquals("§F@carol: 19.2", game.held("alice"));
        // a shortened name finds the nearest online name, again after that player quits
        game.run("join caroline", "move caroline 30 64 0", "alice /dr @CAR");
        // "CAR" matches carol and caroline regardless of case; carol at 20 is nearer than caroline
        // at 30, and once carol quits the rod moves on to caroline at 29.2.
        assertEquals("§F@CAR: 19.2", game.held("alice"));
        game.run("quit carol", "move alice 0 64 1");
        assertEquals("§F@CAR: 29.2", game.held("alice"));

        game.run("alice /dr spawn", "move alice 50 64 0", "alice /setworldspawn", "move alice 40 64 0");
        // /setworldspawn moves spawn to alice at 50 64 0; from 40 64 0 that is 10, shown as 9.2.
        assertEquals("§Fspawn: 9.2", game.held("alice"));
    }

    @Test
    void hideAndAdvancedMode() throws Exception {
        game.run("join alice", "join bob", "join carol", "move bob 10 64 1", "move carol 25 64 0", "give bob STICK", "bob /dr player");
        assertEquals("§Fplayer: 9.2", game.held("bob"));
        assertEquals("[alice] hide on\n", game.run("alice /dr hide on", "move bob 10 64 1"));
        // With alice hidden, bob's rod skips her and points at carol at 25 64 0: √(15² + 1²) ≈
        // 15.03, less 0.8, gives 14.2.
        assertEquals("§Fplayer: 14.2", game.held("bob"));
        game.run("alice /dr hide off", "bob /dr advanced on", "sneak bob on");

        // sneaking right click ignores the target, left click locks the next one, a click unlocks
        assertEquals("[bob] player: 14.2 (1 of 2) carol\n", game.run("click bob right"));
        // In advanced mode the colour code changes with the state: §E (yellow) after an ignoring
        // click, §A (green) while a target is locked.
        assertEquals("§Eplayer: 14.2", game.held("bob"));
        game.run("click bob left");
        assertEquals("§Aplayer: 14.2", game.held("bob"));
        game.run("click bob left");
        assertEquals("§Eplayer: 14.2", game.held("bob"));
        game.run("click bob right");
        // Another right click leaves the rod at ∞; the one after returns it to white and to alice
        // at 9.2, the nearest with nothing ignored.
        assertEquals("§Eplayer: ∞", game.held("bob"));
        game.run("click bob right");
        assertEquals("§Fplayer: 9.2", game.held("bob"));

        game.run("click bob left", "bob /dr advanced off");
        // Turning advanced off drops bob's lock.
        assertNull(game.rod.targetLock.get(uid("bob")));
        // The 100 ticks let Epilog post; sent.log gets the setting changes as property/value
        // pairs, with 1 for on and 0 for off.
        game.ticks(100);
        String sent = Files.readString(new File(dir, "Epilog/sent.log").toPath());
        assertTrue(sent.contains("{\"property\":\"hide\",\"value\":1}"));
        assertTrue(sent.contains("{\"property\":\"advanced\",\"value\":0}"));
    }

    @Test
    void signTagsFollowTheSigns() throws Exception {
        game.run("join alice", "place alice 5 64 4 STONE", "sign alice 5 64 5 NORTH go #home", "give alice STICK", "alice /dr #home");
        assertEquals("§F#home: 6.3", game.held("alice"));
        game.run("move alice 5 64 5");
        assertEquals("§F#home: 0.0", game.held("alice"));
        // Right-clicking the block at 5 64 4 answers with the tags; the ten-tick wait before the
        // next click respects the click limit.
        assertEquals("[alice] tags: home\n", game.run("click alice right 5 64 4"));
        game.ticks(10);
        assertEquals("[alice] tags: home\n", game.run("click alice right 5 64 5"));

        // the check tick re-reads a tagged block
        ((Sign) game.server.getWorlds().get(0).getBlockAt(5, 64, 5).getState()).setLine(1, "#work");
        // 150 ticks cover at least one check tick, after which the tag list of the first entry
        // (element 1 of the first pair) holds both tags.
        game.ticks(150);
        assertEquals(Arrays.asList("home", "work"), sorted(game.rod.signTagTargets.getSignTags().getJSONArray(0).getJSONArray(1)));

        game.run("break alice 5 64 5");
        // Breaking the sign removes its entry.
        assertEquals(0, game.rod.signTagTargets.getSignTags().length());
        game.run("sign alice 5 65 4 DOWN #top", "break alice 5 64 4");
        // Breaking the block under the #top sign removes that sign's tags too.
        assertEquals(0, game.rod.signTagTargets.getSignTags().length());

        // each change is posted with what was added and removed
        game.ticks(100);
        List<String> changes = new java.util.ArrayList<String>();
        for (String line : Files.readAllLines(new File(dir, "Epilog/sent.log").toPath())) {
            JSONArray events = new JSONObject(line).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (!event.getString("eventName").equals("dr_signTags")) continue;
                JSONObject data = event.getJSONObject("data");
                changes.add(sorted(data.getJSONArray("added")) + "-" + sorted(data.getJSONArray("removed")));
            }
        }
        // The order of change events matters: the edited sign posts only the added work, and a
        // removal lists all its tags at once.
        assertEquals(List.of("[home]-[]", "[work]-[]", "[]-[home, work]", "[top]-[]", "[]-[top]"), changes);
    }

    private static List<Object> sorted(JSONArray array) {
        List<Object> list = array.toList();
        // sort(null) uses natural order, so the tags compare as strings and the check doesn't
        // depend on the order of the JSON array.
        list.sort(null);
        return list;
    }

    @Test
    void stateComesBackAfterARestart() throws Exception {
        game.run("join alice", "alice /dr hide on", "alice /dr 3d on", "alice /dr advanced on", "place alice 5 64 4 STONE",
                "sign alice 5 64 5 NORTH #home");
        UUID alice = uid("alice");
        game.server.stop();
        game = new Game(dir, true);
        // The three player sets come back from state.json.
        assertTrue(game.rod.hiddenPlayers.contains(alice));
        assertTrue(game.rod.use3dPlayers.contains(alice));
        assertTrue(game.rod.advancedPlayers.contains(alice));
        game.run("join alice", "give alice STICK", "alice /dr #home");
        // The sign tag is restored too, giving the same 6.3 as before.
        assertEquals("§F#home: 6.3", game.held("alice"));
    }

    @Test
    void setStateReadsOldSignTagsAndClearsMissingLists() throws Exception {
        String world = game.server.getWorlds().get(0).getUID().toString();
        // stop saves this UUID, but the file is then replaced by a state with no hiddenPlayers,
        // and loading that must leave the set empty.
        game.rod.hiddenPlayers.add(UUID.randomUUID());
        game.server.stop();
        Files.writeString(new File(dir, "DiviningRod/state.json").toPath(),
                "{\"staticTags\":[[{\"world\":\"" + world + "\",\"x\":5.5,\"y\":64.5,\"z\":4.5},[\"home\"]]]}");
        game = new Game(dir, true);
        assertEquals(1, game.rod.signTagTargets.targetsForTag("#home").size());
        assertTrue(game.rod.hiddenPlayers.isEmpty());

        // a state that cannot be read is kept aside, not overwritten on stop
        game.server.stop();
        // use3dPlayers holds "x", which is not a UUID; the whole text must reach state.json.bad
        // unchanged.
        String bad = "{\"use3dPlayers\":[\"x\"],\"tagUsage\":{\"spawn\":20}}";
        Files.writeString(new File(dir, "DiviningRod/state.json").toPath(), bad);
        game = new Game(dir, true);
        game.server.stop();
        assertEquals(bad, Files.readString(new File(dir, "DiviningRod/state.json.bad").toPath()));
    }

    @Test
    void tagQueryChoosesByPriorityThenDistance() {
        game.run("join alice");
        String world = game.server.getWorlds().get(0).getUID().toString();
        String at = "{\"world\":\"" + world + "\",\"y\":64,\"z\":0,\"x\":";
        java.util.Map<String, Object> data = new java.util.HashMap<String, Object>();
        // mine has one priority-1 target at x 10 and two priority-2 targets at x −20 and 30; flat
        // has one target without y.
        data.put("tags", new JSONObject("{\"mine\":[" + at + "10,\"priority\":1}," + at + "-20,\"priority\":2}," + at + "30,\"priority\":2}],"
                + "\"flat\":[{\"world\":\"" + world + "\",\"x\":3,\"z\":4}]}"));
        game.rod.remote.setTagsFromServer(data);
        Tags tags = game.rod.tags;

        Tags.TagQueryResult top = tags.tagQuery("mine", game.player("alice"));
        // Priority comes first, then distance: of the priority-2 targets, x −20 is nearer, and 20
        // − 0.8 = 19.2.
        assertEquals(19.2, top.distance, 1e-9);
        // -mine gives the priority-1 target at x 10, shown as 9.2.
        assertEquals(9.2, tags.tagQuery("-mine", game.player("alice")).distance, 1e-9);

        game.rod.getIgnoredTargets(uid("alice"), "mine").add(top.target);
        Tags.TagQueryResult next = tags.tagQuery("mine", game.player("alice"));
        // Ignoring x −20 leaves x 30 next at 29.2, with one target ignored.
        assertEquals(29.2, next.distance, 1e-9);
        assertEquals(1, next.nIgnored);

        game.rod.getIgnoredTargets(uid("alice"), "mine").clear();
        game.rod.setLockedTarget(uid("alice"), "mine", top.target);
        Tags.TagQueryResult locked = tags.tagQuery("mine", game.player("alice"));
        assertTrue(locked.locked);
        assertEquals(top.target, locked.target);
        // A lock returns its target even though others exist; nIgnored is then 2, the other two
        // targets.
        assertEquals(2, locked.nIgnored);

        // a target without y is 2d
        assertEquals(4.2, tags.tagQuery("flat", game.player("alice")).distance, 1e-9);
    }

    @Test
    void targetJsonRoundTrip() {
        String world = game.server.getWorlds().get(0).getUID().toString();
        Target flat = Target.fromJSON(new JSONObject("{\"world\":\"" + world + "\",\"x\":1,\"z\":2,\"priority\":3}"));
        assertTrue(flat.is2d);
        // getPriority gives the stored 3 for a tag name such as "any".
        assertEquals(3, flat.getPriority("any"));
        JSONObject json = flat.toJSON();
        assertFalse(json.has("y"));
        // equals must treat the round-tripped target as the same one; without y the JSON stays 2d.
        assertEquals(flat, Target.fromJSON(json));

        Target player = Target.fromJSON(new JSONObject("{\"player\":\"" + UUID.randomUUID() + "\"}"));
        assertEquals(player, Target.fromJSON(player.toJSON()));
        // A target made without a priority writes no priority key.
        assertFalse(player.toJSON().has("priority"));
        // A world UUID that no loaded world has gives null.
        assertNull(Target.fromJSON(new JSONObject("{\"world\":\"" + UUID.randomUUID() + "\",\"x\":1,\"z\":2}")));
    }
}
