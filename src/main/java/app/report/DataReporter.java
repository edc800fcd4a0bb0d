package app.report;

import android.app.Application;

import app.device.AppContext;

/**
 * Process facts for the SDK's reports and stores.
 */
public class DataReporter {

    /** True in the application's main process, whose name is the package name. */
    public static boolean isMainProcess() {
        return AppContext.getAppContext().getPackageName().equals(Application.getProcessName());
    }
}
