package report;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.LocationMatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.device.AppContext;

/**
 * The SDK's running state for its records: the host's status code and foreground flag, the
 * provider switches, the latest road match and fixes, and the last values of each command.
 */
public class DataReporter {
    public static volatile int statusCode;
    public static volatile boolean foreground;
    public static volatile boolean gpsEnabled;
    public static volatile boolean networkEnabled;
    public static volatile LocationMatch matchResult;
    /** AppContext.MonotonicClock.now() of the last fix. */
    public static volatile long lastFixTime;
    public static volatile AmapLocation lastGpsLocation;
    public static final Map<String, int[]> commands = new ConcurrentHashMap<>();

    public static int getStatusCode() {
        return statusCode;
    }

    public static void onLocation(AmapLocation location) {
        lastFixTime = AppContext.MonotonicClock.now();
    }

    public static void onLocationMatch(LocationMatch match) {
        matchResult = match;
    }

    public static void reportCommand(String command, int value, int extra, Object data) {
        commands.put(command, new int[]{value, extra});
    }

    /** The location scene the host set last (command "loc_scene"), 0 before any. */
    public static int getScene() {
        int[] scene = commands.get("loc_scene");
        return scene == null ? 0 : scene[0];
    }
}
