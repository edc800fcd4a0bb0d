package app.scene;

import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The navigation scene as the host last reported it: scene state and confidence, road matches,
 * the parking location, the link info, and the callbacks that follow scene changes.
 */
public class DataReporter {
    public static volatile int state;
    public static volatile int confidence;
    public static volatile int frequent;
    public static volatile boolean locked;
    public static volatile boolean active;
    public static volatile String linkInfo;
    public static volatile LocationMatch recentMatch;
    public static volatile Location parkLocation;
    public static final List<SceneCallback> callbacks = new CopyOnWriteArrayList<>();

    public static int state() {
        return state;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static boolean isActive() {
        return active;
    }

    public static LocationMatch latestMatch() {
        return recentMatch;
    }

    public static String getLinkInfo() {
        return linkInfo;
    }

    public static void register(SceneCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static void unregister(SceneCallback callback) {
        callbacks.remove(callback);
    }
}
