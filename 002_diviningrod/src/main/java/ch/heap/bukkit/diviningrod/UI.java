/*
 * Drives the divining rod's player-facing side: a command that toggles per-player settings held in
 * the plugin's UUID sets or writes a tag onto the held compass-material item, and event handlers
 * that read that tag back. The tag is stored as the item's first lore line plus an enchantment;
 * readTag recovers it, plugin.tags.tagQuery resolves it to a target and distance, and
 * updateDisplayName writes that into the item name. Sneaking advanced players can ignore or lock
 * the current target by clicking. Name refreshes and info messages are throttled per player by
 * world full time in ticks. Items that leave the hand are reset to plain compassName.
 */
package ch.heap.bukkit.diviningrod;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class UI implements Listener, CommandExecutor{

	private final DiviningRod plugin;
	/**
	 * One decimal place, e.g. 12.345 becomes "12.3".
	 */
	private static final DecimalFormat df = new DecimalFormat("0.0");

	/**
	 * World full time of each player's last name refresh, read by onPlayerMove's throttle.
	 */
	private Map<UUID,Long> lastNameUpdate = new HashMap<UUID,Long>();
	/**
	 * World full time of each player's last info message, read by onPlayerInteract's throttle.
	 */
	private Map<UUID,Long> lastInfoMessage = new HashMap<UUID,Long>();


	public UI(DiviningRod plugin) {
		this.plugin = plugin;
	}


	/**
	 * Returns false for non-player senders or an empty argument list, which lets Bukkit print the
	 * command's usage text.
	 */
	public boolean onCommand( CommandSender sender, Command cmd, String label, String[] args ){
		Player p = sender instanceof Player ? (Player) sender : null;
		if( p == null ) return false;

		String cmdName = "/"+label;
		if( args.length == 0 ) return false;
		String arg0 = args[0];
		// A missing second argument becomes "", which setPlayerProperty treats as a read-only
		// request that just reports the state.
		String arg1 = args.length >= 2 ? args[1] : "";
		if( arg0.equalsIgnoreCase( "hide" ) ){
			setPlayerProperty( plugin.hiddenPlayers, p, arg1);
		}
		else if( arg0.equalsIgnoreCase("advanced") ){
			setPlayerProperty( plugin.advancedPlayers, p, arg1 );
			UUID uid = p.getUniqueId();
			// Leaving advanced mode drops the player's ignore and lock state, since only advanced
			// players can change it.
			if( !plugin.advancedPlayers.contains( uid ) ){
				plugin.targetIgnore.remove( uid );
				plugin.targetLock.remove( uid );
			}
		}
		else if( arg0.equalsIgnoreCase("3d") ){
			setPlayerProperty( plugin.use3dPlayers, p, arg1 );
		}
		else if( arg0.equalsIgnoreCase("list")){
			List<String> tags = plugin.tags.tagList( p );
			sender.sendMessage( "available tags: "+StringUtils.join(tags, " "));
			if( !plugin.remote.hasEpilog() )
			sender.sendMessage( "for more tags, install Epilog: "+plugin.epilogURL() );
		}		
		else if( arg0.equalsIgnoreCase("usage")){
			sender.sendMessage( cmdName+" <tag>");
			sender.sendMessage( cmdName+" list");
			sender.sendMessage( cmdName+" hide [on | off | read]");
			sender.sendMessage( cmdName+" 3d [on | off | read]");
			sender.sendMessage( cmdName+" advanced [on | off | read]");
			sender.sendMessage( "more information on http://rodcraft.example/");
		}
		else{
			// Any first word that is not a subcommand is taken as a tag name.
			String tag = arg0;

			ItemStack item = p.getItemInHand();

			if( item == null || item.getType() == Material.AIR ){
				if( plugin.giveSticks ){
					p.setItemInHand(new ItemStack(plugin.compassMaterial));
					item = p.getItemInHand();
				}
			}		

			// writeTag returns false without touching items of other materials, which leads to the
			// error message below.
			boolean isCompass = writeTag( item, tag );
			if( isCompass ){
				// The tag "stick" clears the tag, the enchantment, the lore and the custom name,
				// turning the rod back into a plain item.
				if( tag.equalsIgnoreCase("stick")){
					tag = null;
					writeTag( item, null );
					ItemMeta meta = item.getItemMeta();
					meta.setDisplayName( null );
					item.setItemMeta( meta );
				}
				else{
					updateDisplayName( item, p );
				}

				// Validity is checked only after writing, so an invalid or blocked tag stays on
				// the item and the player is merely told.
				if( tag != null ){
					Tags.TagInfo info = plugin.tags.parse( tag );
					if( !info.isValid(p) ){
						sender.sendMessage( "the tag '"+tag+"' is not valid. Try "+cmdName+" list" );
					}
					else if( info.isBlocked())
						sender.sendMessage( "the tag '"+tag+"' was blocked by the server admin" );
				}

				// track inventory changes (the dr is in hand)
				plugin.remote.postEvent( "inventoryChange", p,null, false );

			}
			else{
				sender.sendMessage( item.getType().name()+" can't be turned into a divining rod");
			}
			return true;
		}		
		
		return true;
	}

	
	
	/**
	 * The property name is picked by reference identity against the plugin's sets. "on" and "off"
	 * are matched case-insensitively, and any other value, e.g. "read", leaves the set unchanged.
	 * An event is posted only on an actual change, so "on" while already on posts nothing.
	 */
	private void setPlayerProperty( Set<UUID> playerSet, Player player, String value ){
		String propertyName = "undefined";
		if( playerSet == plugin.hiddenPlayers ) propertyName = "hide";
		if( playerSet == plugin.advancedPlayers ) propertyName = "advanced";
		if( playerSet == plugin.use3dPlayers ) propertyName = "use3d";
		
		UUID uid = player.getUniqueId();
		boolean oldState = playerSet.contains(uid);
		if( value.equalsIgnoreCase( "on" ) ){
			playerSet.add(uid);
		}
		else if( value.equalsIgnoreCase( "off" ) ){
			playerSet.remove(uid);
		}
			
		boolean newState = playerSet.contains(uid);
		String state = newState ? "on" : "off";
		
		player.sendMessage( propertyName+" "+state );	
		

		
		if( oldState != newState ){
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put( "property", propertyName );
            data.put( "value", newState ? 1 : 0 );
			plugin.remote.postEvent( "dr_state", player, data, true );
		}
	}
	
	
	
	
	



	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event) {
		Action action = event.getAction();
		boolean rightClick = action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
		boolean leftClick = action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;

		ItemStack item = event.getItem();
		String tag = readTag( item );
		// Only compass-material items with a lore line get this far; physical actions set neither
		// click flag.
		if( tag == null ) return;

		Player player = event.getPlayer();
		UUID uid = player.getUniqueId();
		boolean sneeking = player.isSneaking();
		boolean advanced = plugin.advancedPlayers.contains(uid);
		
		boolean showTagInfo = false;
		
		// A right click shows tag info unless signTagTargets already showed tags for the clicked
		// block.
		if( rightClick ){
			showTagInfo = true;
			if( event.hasBlock() ){
				boolean hasTags = plugin.signTagTargets.showBlockInfo(event.getClickedBlock(), player);
				if( hasTags ) showTagInfo = false;
			}
		}

		if( sneeking && advanced ){
			// Keeps a sneaking left click from also using the clicked block.
			if( leftClick ) event.setUseInteractedBlock(Event.Result.DENY);

			Set<Target> ignore = plugin.getIgnoredTargets( uid, tag );
			Target locked = plugin.getLockedTarget( uid, tag );


			// With a lock, either click releases it and a right click also empties the ignore set;
			// without one, a right click ignores the current top target (or resets the ignore set
			// when none is left) and a left click locks that top target.
			if( locked != null ){
				if( rightClick ){
					plugin.setLockedTarget( uid, tag, null );
					ignore.clear();
				}
				if( leftClick ){
					plugin.setLockedTarget( uid, tag, null );
				}
			}
			else{
				Target top = plugin.tags.tagQuery( tag, player).target;

				if( rightClick ){
					if( top == null )
						ignore.clear();
					else
						ignore.add( top );
					updateDisplayName( item, player );
				}
				if( leftClick && top != null ){
					plugin.setLockedTarget( uid, tag, top );
				}
			}

			updateDisplayName( item, player );			
			
		}

		if( showTagInfo ){
			
			Long last = lastInfoMessage.get(player.getUniqueId());
			long time = last == null ? 0 : last;
			long now = player.getWorld().getFullTime();
			// Suppresses messages less than 10 ticks apart; abs also suppresses when world time
			// has moved backwards by less than that.
			if( Math.abs(now - time) < 10 ) return;
			lastInfoMessage.put(player.getUniqueId(), now);
			player.sendMessage( infoStringForTag(tag,player) );
		}
	}

	


	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		Player player = event.getPlayer();

		ItemStack item = player.getItemInHand();
		if( item.getType() != plugin.compassMaterial ) return;

		Long last = lastNameUpdate.get(player.getUniqueId());
		long time = last == null ? 0 : last;
		long now = player.getWorld().getFullTime();
		long dt = now-time;
		// Refreshes at most once per 4 ticks per player.
		if( Math.abs(dt) < 4 ) return;
		lastNameUpdate.put(player.getUniqueId(), now);
		
		updateDisplayName( item, player );
		
		
		String rawTag = readTag( item );
		if( rawTag != null ){
			// Only gaps of 1 to 199 ticks count as usage; a first update with no stored entry has
			// dt equal to the full world time (e.g. 5000) and is not counted.
			if( dt > 0 && dt < 200 )
				plugin.remote.addTagUsage( rawTag, player, dt );
		}
	}



	/**
	 * Returns false for untagged items. With a null player the item gets plain compassName;
	 * otherwise the name is "tag: distance" with a colour-code prefix that differs for locked,
	 * partly ignored and normal.
	 */
	private boolean updateDisplayName( ItemStack item, Player player ){
		String tag = readTag( item );
		if( tag == null ) return false;

		ItemMeta meta = item.getItemMeta();
		String newName;
		if( player == null ){
			newName = plugin.compassName;
		}
		else{
			Tags.TagQueryResult q = plugin.tags.tagQuery( tag, player );
			double dist = q.distance;
			newName = tag + ": " + df.format(dist);

			if( q.locked ) newName = "§A"+newName;
			else if( q.nIgnored > 0 ) newName = "§E"+newName;
			else newName = "§F"+newName;

			// append a colour code so the name always differs from the current one
			if( newName.equals(meta.getDisplayName()) )
				newName = newName+"§0";
		}

		meta.setDisplayName(newName);
		item.setItemMeta(meta);
		return true;
	}

	


	/**
	 * n counts targets not ignored: 5 targets with 2 ignored give "(3 of 5)", none ignored gives
	 * "(5)", and a lock replaces either with "(locked)". A player target's name is appended unless
	 * the tag has the player-tag prefix.
	 */
	private String infoStringForTag( String tag, Player player ){
		Tags.TagQueryResult q = plugin.tags.tagQuery( tag, player );
		int n = q.nTargets - q.nIgnored;
		String info = q.nIgnored == 0 ? "("+n+")" : "("+n+" of "+q.nTargets+")";
		if( q.locked ) info = "(locked)";

		if( q.target != null && q.target.player != null && !tag.startsWith(TagTargets.playerTagPrefix) ){
			info += " "+ q.target.player.getName();
		}

		return tag + ": " + df.format(q.distance) + " " + info;
	}



	







	/**
	 * Other materials return false unchanged; a null tag removes both the enchantment and the
	 * lore.
	 */
	private boolean writeTag( ItemStack item, String tag ){
		if( item.getType() != plugin.compassMaterial ) return false;
		ItemMeta meta = item.getItemMeta();
		if( tag == null ){
			meta.removeEnchant( Enchantment.ARROW_INFINITE );
			meta.setLore( null );
		}
		else{
			meta.addEnchant(Enchantment.ARROW_INFINITE, 1, true);
			List<String> tags = Arrays.asList( tag );
			meta.setLore( tags );	
		}
		item.setItemMeta(meta);
		return true;
	}


	/**
	 * Any compass-material item with a non-empty lore counts as tagged, and the first lore line is
	 * its tag.
	 */
	public String readTag( ItemStack item ){
		if( item == null ) return null;
		if( item.getType() != plugin.compassMaterial ) return null;
		ItemMeta meta = item.getItemMeta();
		List<String> tags = meta.getLore();
		if( tags == null ) return null;
		if( tags.isEmpty() ) return null;
		return tags.get(0);
	}



	@EventHandler
	public void onPlayerItemHeld(PlayerItemHeldEvent event) {
		Player player = event.getPlayer();
		ItemStack oldItem = player.getInventory().getItem(event.getPreviousSlot());
		ItemStack newItem = player.getInventory().getItem(event.getNewSlot());

		// The item leaving the hand is reset to the plain name, while the newly selected one gets
		// the live distance; empty slots end in readTag's null check.
		updateDisplayName(oldItem,null);	
		updateDisplayName(newItem,player);	
	}


	@EventHandler
	public void onInventoryClick(InventoryClickEvent event) {
		ItemStack item = event.getCurrentItem();
		// An item clicked in an inventory is reset, so it doesn't keep a stale distance.
		updateDisplayName(item,null);	
	}
	
	@EventHandler
	public void onPlayerDropItem(PlayerDropItemEvent event) {
		ItemStack item = event.getItemDrop().getItemStack();
		updateDisplayName(item,null);
	}
	
	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		// Every rod dropped on death is reset, so none keeps a stale distance.
		for( ItemStack item : event.getDrops() )
			updateDisplayName(item,null);
	}


}
