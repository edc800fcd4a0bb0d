package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import app.device.AppContext;

public final class PermissionUtil {

    /**
     * True when this app holds the permission; false without an application Context.
     */
    public static boolean hasPermission(String permission) {
        Context context = AppContext.appContext;
        return context != null && context.checkPermission(permission, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
