package app.data;

import com.amap.location.type.location.LocationMatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The navigation state that the scene classifiers read, as the host last reported it, and the
 * commands they report back: the last values sent under each command name.
 */
public class DataReporter {
    public static volatile boolean enabled;
    public static volatile int mode;
    public static volatile int state;
    /** False while the host holds network requests back. */
    public static volatile boolean ready = true;
    /** The latest road match. */
    public static volatile LocationMatch lastLocation;
    public static final Map<String, int[]> commands = new ConcurrentHashMap<>();

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getState() {
        return state;
    }

    public static boolean isReady() {
        return ready;
    }

    public static LocationMatch getLastLocation() {
        return lastLocation;
    }

    /**
     * True while enabled and the current mode is one of the comma-separated modes in scenes.
     */
    public static boolean isInModelBounds(String scenes) {
        if (!enabled || scenes == null) {
            return false;
        }
        for (String scene : scenes.split(",")) {
            if (scene.trim().equals(String.valueOf(mode))) {
                return true;
            }
        }
        return false;
    }

    public static void report(String command, int value, int extra, Object data) {
        commands.put(command, new int[]{value, extra});
    }
}
