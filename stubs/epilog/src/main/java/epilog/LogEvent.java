// Stand-in for the Epilog plug-in and its logging server: a logged event, read by its observers
// through reflection on these public fields.
package epilog;

import java.util.Map;

import org.bukkit.entity.Player;

public class LogEvent {
    public String eventName;
    public Object event;
    public Player player;
    public long time;
    public Map<String, Object> data;

    public LogEvent(String eventName, Object event, Player player, Map<String, Object> data) {
        this.eventName = eventName;
        this.event = event;
        this.player = player;
        this.time = System.currentTimeMillis();
        this.data = data;
    }
}
