package app.report;

import android.app.Application;

import app.device.AppContext;
import app.scene.SceneInfo;

/**
 * The SDK's reporting state that the system GNSS provider reads.
 */
public class DataReporter {

    /** Whether the primary record set is on. */
    public static volatile boolean primaryEnabled;

    /** Whether the secondary record set is on, and its mode. */
    public static volatile boolean secondaryEnabled;
    public static volatile boolean secondaryMode;

    /** The current log tag, matched against the "sysrecscene" config. */
    public static volatile String logTag = "";

    public static boolean isPrimaryEnabled() {
        return primaryEnabled;
    }

    public static boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    /** The scene the host set last, attached to fixes; null until one is set. */
    public static volatile SceneInfo sceneInfo;

    /** Whether the fix lies on a road; nothing in the SDK sets it. */
    public static volatile boolean onRoad;

    public static SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    /** Navigating is driving, as the host's location scene sets it; the code keeps no separate window for "recently". */
    public static boolean isNavigating() {
        return AppContext.isDriving;
    }

    public static boolean isRecentlyNavigating() {
        return isNavigating();
    }

    /** True in the application's main process, whose name is the package name. */
    public static boolean isMainProcess() {
        return AppContext.getAppContext().getPackageName().equals(Application.getProcessName());
    }

    /** The current scene id; 3DMA runs in scene 2. */
    public static volatile int scene;

    public static int getScene() {
        return scene;
    }
}
