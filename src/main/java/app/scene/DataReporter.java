package app.scene;

import android.app.Application;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.AppContext;

/**
 * The SDK's running state, one field per fact, as the host and the SDK's own parts last reported
 * it, and the last values sent under each command name. The host's calls come in through
 * reportCommand ("loc_scene", "cmdnavi", "cmdappstatus") and onLocationMatch; the indoor/outdoor
 * tagging reports "cmdappiod". Registered scene callbacks hear every scene event and act on the
 * types they wait for: 1 a new road match, 2 a new location scene or road link, 4 the drive state
 * changed.
 */
public class DataReporter {
    /** The host's location scene ("loc_scene"), 0 before any; 5, 6, 7 and 11 are drive scenes. */
    public static volatile int scene;
    /** The scene the host set last, attached to fixes while tracking runs; null until one is set. */
    public static volatile SceneInfo sceneInfo;
    /** The host's latest road match. */
    public static volatile LocationMatch lastLocation;
    /** The road match's link (road class, form of way and link type); the track starts from it. */
    public static volatile String linkInfo;
    /** The road-match engine's state, with its confidence and frequency; no caller sets them. */
    public static volatile int state;
    public static volatile int confidence;
    public static volatile int frequent;
    public static volatile boolean locked;
    public static volatile Location parkLocation;

    /** The app status the host set last ("cmdappstatus"). */
    public static volatile boolean foreground;
    /** Whether the system's gps and network location providers are on, as the engine last saw. */
    public static volatile boolean gpsEnabled;
    public static volatile boolean networkEnabled;
    /** The indoor/outdoor tagging's last scene (1 indoor, 2 outdoor) and its confidence. */
    public static volatile int iodScene;
    public static volatile int iodConfidence;

    public static volatile boolean collecting;
    public static volatile boolean highAccuracy;
    public static volatile boolean indoor;
    /** The last GNSS fix; lastFixTime is AppContext.MonotonicClock.now() of the last main fix. */
    public static volatile AmapLocation lastGpsLocation;
    public static volatile long lastFixTime;
    /** False while the host holds network requests back. */
    public static volatile boolean ready = true;

    /** Whether the primary and secondary record sets are on, and the secondary's mode. */
    public static volatile boolean primaryEnabled;
    public static volatile boolean secondaryEnabled;
    public static volatile boolean secondaryMode;
    /** The current log tag, matched against the "sysrecscene" config. */
    public static volatile String logTag = "";
    /** Whether the fix lies on a road; nothing in the SDK sets it. */
    public static volatile boolean onRoad;

    public static final Map<String, int[]> commands = new ConcurrentHashMap<>();
    public static final List<SceneCallback> callbacks = new CopyOnWriteArrayList<>();

    public static int getScene() {
        return scene;
    }

    public static SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    /**
     * Navigating is driving, as the host's location scene sets it (AppContext.isDriving); the
     * code keeps no separate window for "recently", and "active" is the same state.
     */
    public static boolean isNavigating() {
        return AppContext.isDriving;
    }

    public static boolean isRecentlyNavigating() {
        return isNavigating();
    }

    public static boolean isActive() {
        return isNavigating();
    }

    public static LocationMatch getLastLocation() {
        return lastLocation;
    }

    public static LocationMatch latestMatch() {
        return lastLocation;
    }

    public static String getLinkInfo() {
        return linkInfo;
    }

    public static int state() {
        return state;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static boolean isCollecting() {
        return collecting;
    }

    public static boolean isIndoor() {
        return indoor;
    }

    public static boolean hasLocation() {
        return lastGpsLocation != null;
    }

    /** The fix a network reply is measured from: the last GNSS fix. */
    public static AmapLocation getNetworkLocation() {
        return lastGpsLocation;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isPrimaryEnabled() {
        return primaryEnabled;
    }

    public static boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    /** True in the application's main process, whose name is the package name. */
    public static boolean isMainProcess() {
        return AppContext.getAppContext().getPackageName().equals(Application.getProcessName());
    }

    /** True while navigating and the current scene is one of the comma-separated scenes. */
    public static boolean isInModelBounds(String scenes) {
        if (!isNavigating() || scenes == null) {
            return false;
        }
        for (String one : scenes.split(",")) {
            if (one.trim().equals(String.valueOf(scene))) {
                return true;
            }
        }
        return false;
    }

    public static void onLocation(AmapLocation location) {
        lastFixTime = AppContext.MonotonicClock.now();
    }

    /** The host's road match: kept, then scene event 1, and event 2 when its link is new. */
    public static void onLocationMatch(LocationMatch match) {
        lastLocation = match;
        notifyScene(1);
        String link = match == null ? null
                : match.getRoadClass() + "," + match.getFormWay() + "," + match.getLinkType();
        if (!Objects.equals(link, linkInfo)) {
            linkInfo = link;
            notifyScene(2);
        }
    }

    /**
     * Keeps the values and takes what the command tells: the location scene (event 2 when it
     * changes), the drive state (event 4; written before the listeners read it), the app status
     * and the indoor/outdoor scene with its confidence.
     */
    public static void reportCommand(String command, int value, int extra, Object data) {
        commands.put(command, new int[]{value, extra});
        switch (command) {
            case "loc_scene":
                if (scene != value) {
                    scene = value;
                    notifyScene(2);
                }
                break;
            case "cmdnavi":
                AppContext.isDriving = value == 1;
                notifyScene(4);
                break;
            case "cmdappstatus":
                foreground = value == 1;
                break;
            case "cmdappiod":
                iodScene = value;
                iodConfidence = extra;
                break;
            default:
                break;
        }
    }

    public static void register(SceneCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void unregister(SceneCallback callback) {
        callbacks.remove(callback);
    }

    static void notifyScene(int type) {
        for (SceneCallback callback : callbacks) {
            callback.onSceneChanged(type);
        }
    }
}
