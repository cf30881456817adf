/*
 * Keeps sign tags: words starting with "#" on signs attached to a block become tags of that block,
 * stored as a Target at the block's center. Sign edits and block breaks schedule a re-read of the
 * affected block one tick later, and TargetCheckTick re-reads one stored target per run to catch
 * changes no event reported. Two maps, target to tags and tag to targets, are kept in step by
 * setTagsForTarget, and each real change saves plugin state and posts a "dr_signTags" event
 * through plugin.remote. setSignTags and getSignTags load and dump the same data as a JSON array
 * of [target, tags] pairs.
 */
package ch.heap.bukkit.diviningrod;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.material.Sign;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONArray;

public class SignTagTargets implements Listener {
    private final DiviningRod plugin;
    /**
     * Shares this object's maps; each run checks at most one target.
     */
    public TargetCheckTick targetCheckTick = new TargetCheckTick();

    // both directions are kept: target -> tags for comparing tag changes on a block,
    // tag -> targets for quick lookup when querying a tag
    private Map<Target, Set<String>> targetTags = new HashMap<Target, Set<String>>();
    private Map<String, Set<Target>> tagTargets = new HashMap<String, Set<Target>>();

    static final String signTagPrefix = "#";
    /**
     * Group 1 is the tag without its prefix and stops at the first non-word character, so the line
     * "#mine, #gold!" yields "mine" and "gold".
     */
    static final Pattern hashTag = Pattern.compile(signTagPrefix+"(\\w+)");

    /**
     * Wall signs can hang on the four sides and a sign post can stand on top; a sign post below is
     * attached to the block under itself, so DOWN is not searched.
     */
    static final List<BlockFace> signDirections =
            Arrays.asList(
                    BlockFace.NORTH,
                    BlockFace.EAST,
                    BlockFace.SOUTH,
                    BlockFace.WEST,
                    BlockFace.UP
            );

    public SignTagTargets(DiviningRod plugin) {
        this.plugin = plugin;
    }

    /**
     * The lookup key has no "#", so "#mine" looks up "mine". Names without the prefix give null,
     * as do tags no block has ever carried; a tag whose targets were all removed gives an empty
     * set, since emptied sets stay in tagTargets.
     */
    public Set<Target> targetsForTag(String tag) {
        if(!tag.startsWith(signTagPrefix)) return null;
        tag = tag.substring(signTagPrefix.length());
        return tagTargets.get(tag);
    }

    /**
     * A sign that is looked at reports the tags of the block it hangs on. Tags are re-read first
     * so the message matches the current sign text; false means there are no tags to show.
     */
    public boolean showBlockInfo(Block block, Player player) {
        Material m = block.getType();
        if(m == Material.WALL_SIGN || m == Material.SIGN_POST) {
            Sign s = (Sign)block.getState().getData();
            block = block.getRelative(s.getAttachedFace());
        }
        updateBlockTags(block, null);
        // Every Target key in this class is built with the same +0.5 offset, so lookups here must
        // use it too or they would miss stored entries.
        Target target = new Target(block.getLocation().add(0.5d, 0.5d, 0.5d));
        Set<String> tags = targetTags.get(target);
        if(tags == null) return false;
        if(tags.size() == 0) return false;
        String msg = "tags: " + StringUtils.join(tags, " ");
        player.sendMessage(msg);
        return true;
    }

    /**
     * Defers a re-read of one block so it sees the world after the triggering event has been
     * applied; the player is only passed on to the remote event.
     */
    private class BlockTagsUpdater extends BukkitRunnable {
        private final Block block;
        private final Player who;
        public BlockTagsUpdater(Block block, Player who) {
            this.block = block;
            this.who = who;
        }
        @Override
        public void run() {
            updateBlockTags(block, who);
        }
    }

    @EventHandler
    public void onSignChange(final SignChangeEvent event) {
        // needs to be delayed, so the sign text is already set
        Block block = event.getBlock();
        Sign s = (Sign)block.getState().getData();
        Block targetBlock = block.getRelative(s.getAttachedFace());
        // One tick later the new sign text is in place and readTagsForBlock can see it.
        new BlockTagsUpdater(targetBlock, event.getPlayer()).runTaskLater(plugin, 1);
    }
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Target target = new Target(block.getLocation().add(0.5d, 0.5d, 0.5d));
        Set<String> oldTags = targetTags.get(target);
        Material m = block.getType();
        // A tagged block is re-read after it is gone, so its entry is dropped if no attached signs
        // remain; a sign that is itself a tagged block takes only this branch.
        if(oldTags != null) {
            // if the block has signtags configured, we need to delete the block tags
            new BlockTagsUpdater(block, event.getPlayer()).runTaskLater(plugin, 1);
        } else if(m == Material.WALL_SIGN || m == Material.SIGN_POST) {
            // the block does not have any signtags, but we might be destroying some block signs connected to it
            Sign s = (Sign)block.getState().getData();
            Block targetBlock = block.getRelative(s.getAttachedFace());
            new BlockTagsUpdater(targetBlock, event.getPlayer()).runTaskLater(plugin, 1);
        }
    }

    public class TargetCheckTick extends BukkitRunnable {
        private ArrayDeque<Target> queue = new ArrayDeque<Target>();

        /**
         * Refilling from a snapshot of the keys makes the tick walk all targets in turn; a target
         * removed meanwhile is still polled, finds no tags and no entry, and changes nothing.
         */
        public void run() {
            if(queue.size() == 0) {
                queue.addAll(targetTags.keySet());
            }
            Target target = queue.poll();
            // Only reached when no block has tags at all.
            if(target == null) {
                plugin.saveState();
                return;
            }
            Location loc = target.getLocation();
            // A target in an unloaded chunk is dropped for this round and checked again after the
            // next refill. The chunk is found from block coordinates, which does not load it.
            if(!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) return;
            Block b = target.getLocation().getBlock();
            updateBlockTags(b, null);
        }
    }

    /**
     * Re-reads a block's signs and applies the difference. Example: stored {mine}, signs now show
     * #mine and #gold, so gold is added and state is saved; identical sets return without any
     * event or save.
     */
    private void updateBlockTags(Block block, Player who) {
        Target target = new Target(block.getLocation().add(0.5d, 0.5d, 0.5d));
        Set<String> tags = readTagsForBlock(block);
        Set<String> oldTags = targetTags.get(target);
        // An untagged block with no tagged signs never gets a map entry.
        if(tags.size() == 0 && oldTags == null) return;
        if(tags.equals(oldTags)) return;
        setTagsForTarget(tags, target, who);
        plugin.saveState();
    }

    private Set<String> readTagsForBlock(Block b) {
        Set<String> tags = new HashSet<String>();
        for(BlockFace face : signDirections) {
            Block block = b.getRelative(face);
            if(block.getType() != Material.WALL_SIGN && block.getType() != Material.SIGN_POST) continue;
            org.bukkit.block.Sign state = (org.bukkit.block.Sign)block.getState();
            Sign s = (Sign)state.getData();
            // Keeps only signs hanging on b: a sign found to the NORTH must be attached on its
            // SOUTH face, and a post found UP must be attached DOWN.
            if(s.getAttachedFace() != face.getOppositeFace()) continue;
            tags.addAll(getTags(state.getLines()));
        }
        return tags;
    }

    /**
     * Collects every match on every line; a tag written twice appears once.
     */
    private Set<String> getTags(String[] lines) {
        Set<String> tags = new HashSet<String>();
        for(String line : lines) {
            Matcher m = hashTag.matcher(line);
            while(m.find()) {
                String tag = m.group(1);
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Diffs old against new and updates both maps. Example: old {a,b}, new {b,c} removes the
     * target from a's set, adds it to c's set and stores {b,c}. An empty new set removes the
     * target key, so targetTags only holds non-empty sets from this path.
     */
    private void setTagsForTarget(Set<String> newTags, Target target, Player who) {
        if(newTags == null) newTags = new HashSet<String>();
        Set<String> oldTags = targetTags.get(target);
        if(oldTags == null) oldTags = new HashSet<String>();

        if(oldTags.equals(newTags)) return;

        Set<String> removeTags = new HashSet<String>(oldTags);
        removeTags.removeAll(newTags);
        Set<String> addTags = new HashSet<String>(newTags);
        addTags.removeAll(oldTags);

        for(String tag : removeTags) {
            Set<Target> existing = tagTargets.get(tag);
            if(existing == null) continue;
            existing.remove(target);
        }
        for(String tag : addTags) {
            Set<Target> existing = tagTargets.get(tag);
            if(existing == null) {
                existing = new HashSet<Target>();
                tagTargets.put(tag, existing);
            }
            existing.add(target);
        }

        if(newTags.size() == 0) {
            targetTags.remove(target);
        } else {
            targetTags.put(target, newTags);
        }

        // Sends only the changes; who is null when the change came from the check tick or
        // showBlockInfo.
        HashMap<String,Object> data = new HashMap<String,Object>();
        data.put("removed", removeTags);
        data.put("added", addTags);
        data.put("target", target.toJSON());
        plugin.remote.postEvent("dr_signTags", who, data, true);
    }

    /**
     * Replaces both maps wholesale with no events or saving. Each entry is [targetJSON, [tag,
     * ...]]; entries whose target parses to null are skipped.
     */
    public void setSignTags(JSONArray signTags) {
        tagTargets.clear();
        targetTags.clear();

        for(int i = 0; i < signTags.length(); i++) {
            JSONArray entry = signTags.getJSONArray(i);
            Target target = Target.fromJSON(entry.getJSONObject(0));
            if(target == null) continue;
            JSONArray jtags = entry.getJSONArray(1);
            Set<String> tags = new HashSet<String>();
            for(int j = 0; j < jtags.length(); j++) {
                String tag = jtags.getString(j);
                tags.add(tag);
                Set<Target> targets = tagTargets.get(tag);
                if(targets == null) {
                    targets = new HashSet<Target>();
                    tagTargets.put(tag, targets);
                }
                targets.add(target);
            }
            targetTags.put(target, tags);
        }
    }

    /**
     * Same [target, tags] layout setSignTags reads; targets with empty tag sets are left out.
     */
    public JSONArray getSignTags() {
        JSONArray signTags = new JSONArray();
        for(Map.Entry<Target, Set<String>> entry : targetTags.entrySet()) {
            Target target = entry.getKey();
            Set<String> tags = entry.getValue();
            if(tags.size() == 0) continue;
            JSONArray data = new JSONArray();
            data.put(target.toJSON());
            data.put(new JSONArray(tags.toArray()));
            signTags.put(data);
        }
        return signTags;
    }

}
