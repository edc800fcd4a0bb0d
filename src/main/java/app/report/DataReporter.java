package app.report;

import android.app.Application;

import app.device.AppContext;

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
