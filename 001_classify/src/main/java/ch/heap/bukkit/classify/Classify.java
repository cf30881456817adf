package ch.heap.bukkit.classify;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Classify extends JavaPlugin implements CommandExecutor {

	// one aggregator per player
	private Map<UUID, Aggregator> aggregators = new HashMap<UUID, Aggregator>();

	// reflection fields to access observed Epilog event, used in addEvent
	private Field eventName;
	private Field event;
	private Field player;
	private Field time;
	private Field data;

	private Set<UUID> hiddenPlayers = new HashSet<>();

	private IdleHandler idleHandler = null;

	private boolean debugMode = false;

	@Override
	public void onLoad() {
		// State and class data are loaded before any Aggregator is built, since aggregators size
		// their frames from vars.
		this.loadState();
		this.loadData();
	}

	@Override
	public void onEnable() {
		// subscribe to Epilog events
		this.registerEventListener();

		// register command
		getCommand("classify").setExecutor(this);

		// initialize repeated task to check for inactivity
		this.idleHandler = new IdleHandler();
		// Start after 3 ticks and repeat every 20 ticks, about once per second at the normal tick
		// rate.
		this.idleHandler.runTaskTimer(this, 3, 20);
	}

	@Override
	public void onDisable() {
		// don't hold references to epilog when disabled
		this.idleHandler.cancel();
		this.idleHandler = null;
		this.eventName = null;
		this.event = null;

		// save state
		this.saveState();
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		Player p = sender instanceof Player ? (Player)sender : null;

		if (p == null) {
			return false;
		}

		if (args.length == 0) {
			return false;
		}

		String arg0 = args[0];
		// Without a second argument, hide only reports the current state.
		String arg1 = args.length >= 2 ? args[1] : "";

		if (arg0.equalsIgnoreCase("hide")) {
			// determine new state
			if (arg1.equalsIgnoreCase("on")) {
				this.hiddenPlayers.add(p.getUniqueId());
			} else if (arg1.equalsIgnoreCase("off")) {
				this.hiddenPlayers.remove(p.getUniqueId());
			}

			// read new state into `state`
			boolean state = this.hiddenPlayers.contains(p.getUniqueId());
			String stateStr = state ? "on" : "off";

			sender.sendMessage("hide " + stateStr);

			// if hiding is enabled, remove the class from the name
			if (state) {
				// Turning hide off does not restore the suffix here; showClass sets it again at
				// the next frame.
				p.setPlayerListName(p.getName());
			}
		} else if (arg0.equalsIgnoreCase("help")) {
			sender.sendMessage("classes: [m]ine [b]uild [f]ight [e]xplore [i]dle");
			sender.sendMessage("/classify hide [on | off | read]");
			sender.sendMessage("more information on mc.server.example");
		} else {
			return false;
		}

		return true;
	}

	// run when a window of a player's activity is aggregated
	private void onNewFrame(Aggregator agg, Player player) {
		Map<String, Double> res = this.classify(agg.getWindow());

		this.showClass(res, player);

		if (this.debugMode) {
			player.sendMessage(this.classiString(this.classify(agg.getWindow())));
		}
	}

	/*
	 * observe events by reflection
	 */
	private void registerEventListener() {
		Plugin epilog = this.getServer().getPluginManager().getPlugin("Epilog");

		if (epilog == null) {
			System.out.println("[error] Epilog plugin not found");
			return;
		}

		try {
			// getMethod only finds public methods, so addEvent must stay public.
			Method handler = this.getClass().getMethod("addEvent", Object.class);
			Method addObserver = epilog.getClass().getMethod("addEventObserver", Object.class, Method.class, Collection.class);
			// The observer call returns the event class whose fields are read reflectively in
			// addEvent.
			Class<?> logEventClass = (Class<?>) addObserver.invoke(epilog, this, handler, null);
			this.event = logEventClass.getDeclaredField("event");
			this.eventName = logEventClass.getDeclaredField("eventName");
			this.player = logEventClass.getDeclaredField("player");
			this.time = logEventClass.getDeclaredField("time");
			this.data = logEventClass.getDeclaredField("data");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addEvent(Object obj) {
		String eventName = null;
		long time = 0;
		Player player = null;

		PlayerMoveEvent moveEvent = null;
		Map<String, Object> data = null;

		try {
			eventName = (String) this.eventName.get(obj);
			time = this.time.getLong(obj);
			player = (Player) this.player.get(obj);

			// Move events carry the Bukkit event itself; other events are read from their data
			// map.
			if ("PlayerMoveEvent".equals(eventName)) {
				moveEvent = (PlayerMoveEvent) this.event.get(obj);
			} else {
				data = (Map<String, Object>) this.data.get(obj);
			}
		} catch (Exception e) {
			// ignored; events that can't be read are skipped
		}

		if (player == null) {
			return;
		}

		UUID uuid = player.getUniqueId();

		Aggregator agg = this.aggregators.get(uuid);

		if (agg == null) {
			agg = new Aggregator();
			this.aggregators.put(uuid, agg);
		}

		// Close elapsed frames before counting this event, so the event lands in the frame that
		// contains its time.
		boolean newFrame = agg.manageFrames(time);

		if (newFrame) {
			this.onNewFrame(agg, player);
		}

		if (moveEvent != null) {
			double distance = moveEvent.getTo().toVector().subtract(moveEvent.getFrom().toVector()).length();
			// Moves of 5 or more are not counted.
			if (distance < 5) {
				agg.add("moveDistance", distance);
			}
		} else if (eventName.equals("PlayerToggleSprintEvent")) {
			// Any value other than the Integer 0 counts as on.
			agg.addToggle(eventName, time, !data.get("var").equals(0), agg.sprint);
		} else if (eventName.equals("PlayerToggleSneakEvent")) {
			agg.addToggle(eventName, time, !data.get("var").equals(0), agg.sneak);
		} else if (this.varPos.containsKey(eventName)) {
			agg.add(eventName, 1);
		}
	}

	// classification happens here
	public Map<String, Double> classify(double[] window) {
		Map<String, Double> res = new HashMap<String, Double>();

		for (String className : this.classes.keySet()) {
			double[] vec = this.classes.get(className);
			double sum = 0;

			// calculate a dot product
			for (int i = 0; i < vec.length; i++) {
				// Weight vectors are indexed against the window, so no class vector may be longer
				// than varNames.
				sum += window[i] * vec[i];
			}

			res.put(className, sum);
		}

		return res;
	}

	// classification as readable string
	public String classiString(Map<String, Double> res) {
		DecimalFormat df = new DecimalFormat("+0.00;-0.00");
		StringBuilder sb = new StringBuilder();

		// Collections.max throws on an empty map, so at least one class must be loaded.
		double max = Collections.max(res.values());

		for (String className : res.keySet()) {
			double value = res.get(className);

			// emphasize the top class
			if (value == max) {
				// Section-sign codes are Minecraft formatting: e is yellow, r resets.
				sb.append("\u00a7e");
			} else {
				sb.append("\u00a7r");
			}

			sb.append(className + ": " + df.format(value) + " ");
		}

		return sb.toString();
	}

	// display class in player name
	public void showClass(Map<String, Double> res, Player p) {
		double max = Collections.max(res.values());

		// find top class to display
		String suffix = "";
		for (String className : res.keySet()) {
			double value = res.get(className);

			// On a tie the last class in HashMap iteration order wins, and that order is not
			// fixed.
			if (value == max) {
				suffix = " [" + className + "]";
			}
		}

		if (!this.hiddenPlayers.contains(p.getUniqueId())) {
			p.setPlayerListName(p.getName() + suffix);
		}
	}

	// display class (with string) in player's held compass
	public void showClassCompass(Map<String, Double> res, Player p) {
		ItemStack stack = p.getItemInHand();

		if (stack.getType() == Material.COMPASS) {
			ItemMeta meta = stack.getItemMeta();
			meta.setDisplayName(this.classiString(res));
			stack.setItemMeta(meta);
		}
	}

	/*
	 * handle players who have not produced events for a while
	 * (necessary since we don't get the event of player timeout here)
	 */
	private class IdleHandler extends BukkitRunnable {
		public void run() {
			long time = System.currentTimeMillis() - 10;
			ArrayList<UUID> toRemove = new ArrayList<UUID>();
			// Removal is deferred until after the loop so the map is not modified while it is
			// iterated.
			for (Map.Entry<UUID, Aggregator> entry : Classify.this.aggregators.entrySet()) {
				Aggregator agg = entry.getValue();
				UUID uid = entry.getKey();


				boolean newFrame = agg.manageFrames(time);

				// Only aggregators that just closed a frame are checked for offline players.
				if (!newFrame) {
					continue;
				}

				Player player = Classify.this.getServer().getPlayer(uid);

				if (player == null) {
					// player is offline
					// remove aggregator from list after the loop
					toRemove.add(uid);
					continue;
				}

				Classify.this.onNewFrame(agg, player);
			}

			for (UUID uid : toRemove) {
				Classify.this.aggregators.remove(uid);
			}
		}
	}

	/*
	 * aggregator which is used to sum up events over time frames
	 * after it has aggregated aggregates over n frames, it provides the aggregate
	 */
	public class Aggregator {
		double[] frame;
		public double[] tail; // last included frame
		Queue<double[]> frames;

		long frameStartTime; // start time of current frame
		long frameLength; // length per time frame in ms
		int nFrames; // number of frames to aggregate over

		public State<Boolean> sprint;
		public State<Boolean> sneak;

		public Aggregator() {
			this.frame = new double[Classify.this.vars.length];
			this.tail = frame;
			this.frames = new ArrayDeque<>();
			this.frameStartTime = 0;
			this.frameLength = 1000;
			this.nFrames = 8;
			this.sprint = new State<>(0, false);
			this.sneak = new State<>(0, false);
		}

		// handle transition to new frame(s)
		public boolean manageFrames(long time) {
			// The first timestamp seen anchors the frame grid.
			if (this.frameStartTime == 0) {
				this.frameStartTime = time;
			}

			int nNewFrames = 0;

			// A strictly greater gap is needed, so several frames may close in one call if events
			// stopped for a while.
			while (time - this.frameStartTime > this.frameLength) {
				long frameEnd = this.frameStartTime + this.frameLength;

				// account for sprinting or sneaking while a new frame begins
				this.addToggle("PlayerToggleSprintEvent", frameEnd, sprint.value, sprint);
				this.addToggle("PlayerToggleSneakEvent", frameEnd, sneak.value, sneak);

				// reuse the oldest frame once the queue is full
				double[] newFrame;
				// The queue never holds more than nFrames frames; the oldest array is reused
				// instead of allocated.
				if (this.frames.size() >= this.nFrames) {
					newFrame = this.frames.poll();
				} else {
					newFrame = new double[Classify.this.vars.length];
				}

				// apply normalization
				for (int i = 0; i < this.frame.length; i++) {
					// Each counter becomes a per-second rate and is then standardized. For
					// example, 3 events in a 1000 ms frame with center 1 and scale 2 give (3 - 1)
					// / 2 = 1.0.
					newFrame[i] = (this.frame[i] / this.frameLength * 1000.0 - Classify.this.center[i]) / Classify.this.scale[i];
					this.frame[i] = 0;
				}

				this.frames.add(newFrame);
				this.tail = newFrame;
				this.frameStartTime = frameEnd;
				nNewFrames += 1;

				// Stop after nFrames frames, because by then every queued frame has been replaced.
				// Jump the start to now so a long gap does not keep producing empty frames. For
				// example, a 20 s gap yields 8 frames, not 20.
				if (nNewFrames >= this.nFrames) {
					this.frameStartTime = time;
					break;
				}
			}

			return nNewFrames > 0;
		}

		// get window aggregated over all frames
		public double[] getWindow() {
			double[] window = new double[Classify.this.vars.length];

			int frameCount = this.frames.size();

			for (double[] f : frames) {
				for (int i = 0; i < window.length; i++) {
					// Mean over the queued frames; with no frames yet the window stays all zeros.
					window[i] += f[i] / frameCount;
				}
			}

			return window;
		}

		// add to counter
		public void add(String eventName, double amount) {
			int i = Classify.this.varPos.get(eventName);
			this.frame[i] += amount;
		}

		// add to counter which is incremented as long as state is enabled (e.g. sprinting)
		public void addToggle(String eventName, long time, boolean on, State<Boolean> state) {
			// The first toggle of a state counts from the current frame start, not from time zero.
			if (state.timestamp == 0) {
				state.timestamp = this.frameStartTime;
			}

			if (state.value) {
				int i = Classify.this.varPos.get(eventName);
				// Seconds the state was on since its last change, added to the open frame.
				this.frame[i] += (time - state.timestamp) / 1000.0;
			}

			state.value = on;
			state.timestamp = time;
		}

		private class State<X> {
			public long timestamp;
			public X value;

			public State(long timestamp, X value) {
				this.timestamp = timestamp;
				this.value = value;
			}
		}
	}

	public final Map<String, double[]> classes = new HashMap<String, double[]>();
	public final Map<String, Integer> varPos = new HashMap<String, Integer>();
	public String[] vars;
	private double[] scale;
	private double[] center;

	// load datafile describing classes
	private void loadData() {
		JSONObject data = null;

		try {
			InputStream stream = this.getClass().getResourceAsStream("/default.json");
			data = new JSONObject(new JSONTokener(stream));
			stream.close();
		} catch (Exception e) {
			// eg when file not found
			e.printStackTrace();
			return;
		}

		this.classes.clear();
		this.varPos.clear();

		JSONArray varNames = data.getJSONArray("varNames");

		int length = varNames.length();
		this.vars = new String[length];

		for (int i = 0; i < length; i++) {
			String name = varNames.getString(i);
			this.vars[i] = name;

			this.varPos.put(name, i);
		}

		this.scale = this.doubleArray(data.getJSONArray("scale"));
		this.center = this.doubleArray(data.getJSONArray("center"));

		JSONObject classes = data.getJSONObject("classes");

		for (String className : classes.keySet()) {
			double[] values = this.doubleArray(classes.getJSONArray(className));
			this.classes.put(className, values);
		}
	}

	private double[] doubleArray(JSONArray array) {
		int length = array.length();
		double[] result = new double[length];

		for (int i = 0; i < length; i++) {
			result[i] = array.getDouble(i);
		}

		return result;
	}

	private JSONObject getState() {
		JSONObject state = new JSONObject();

		// The cast selects put(String, Object) so the set is stored as a JSON array; setState
		// reads its entries back as UUID strings.
		state.put("hiddenPlayers", (Object) this.hiddenPlayers);

		return state;
	}

	private void setState(JSONObject state) {
		JSONArray hiddenPlayers = state.optJSONArray("hiddenPlayers");

		if (hiddenPlayers == null) {
			hiddenPlayers = new JSONArray();
		}

		this.hiddenPlayers.clear();
		for (int i = 0; i < hiddenPlayers.length(); i++) {
			String player = hiddenPlayers.getString(i);
			// A malformed UUID throws, and loadState prints it and keeps the file aside, which can
			// leave the set partly filled.
			this.hiddenPlayers.add(UUID.fromString(player));
		}
	}

	private void loadState() {
		// A missing file is expected before the first save.
		try (InputStream is = new FileInputStream(this.getStatePath())) {
			JSONObject state = new JSONObject(new JSONTokener(is));
			this.setState(state);
		} catch (FileNotFoundException e) {
			// okay; no state to load
		} catch (Exception e) {
			e.printStackTrace();
			// kept aside, so that the next save does not overwrite what could not be read
			new File(this.getStatePath()).renameTo(new File(this.getStatePath() + ".bad"));
		}
	}

	public void saveState() {
		try {
			PrintWriter writer = new PrintWriter(this.getStatePath(), "UTF-8");
			this.getState().write(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String statePath = null;
	private String getStatePath() {
		if (statePath == null) {
			File dataFolder = this.getDataFolder();
			dataFolder.mkdirs();
			// The path is resolved once and the data folder is created on first use.
			statePath = dataFolder.getAbsolutePath() + File.separator + "state.json";
		}

		return statePath;
	}
}
