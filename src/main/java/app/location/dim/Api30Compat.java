package app.location.dim;

import android.Manifest;
import android.os.Build;

import app.config.ConfigProvider;
import app.log.Logger;
import util.PermissionUtil;

/**
 * Approximate ("dim") location on Android 11 and later on Xiaomi devices (DeviceSupport.isXiaomi):
 * the app holds coarse location without fine.
 */
public class Api30Compat {

    private static final String TAG = "Api30Compat";

    public static boolean approximateLocationGranted = false;

    public static boolean dimSupported = true;

    static {
        try {
            // Bit 1 of "dim"; the default 15 includes it.
            dimSupported = (ConfigProvider.ConfigStore.getInstance().getInt("dim", 15) & 1) == 1;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public static boolean isDimAvailable() {
        return Build.VERSION.SDK_INT >= 30 && dimSupported;
    }

    /**
     * Returns what the last refreshApproximateLocation stored.
     */
    public static boolean isApproximateLocationAllowed() {
        return isDimAvailable() && approximateLocationGranted;
    }

    public static void refreshApproximateLocation() {
        if (!isDimAvailable()) {
            return;
        }
        approximateLocationGranted = PermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The accuracy an approximate fix is given, in metres.
     */
    public static float getApproximateAccuracy() {
        return 2000;
    }
}
