/*
 * Finds out whether approximate location has been chosen for this app by querying a
 * permission-manager content provider, gated by API level 30 and bit 2 of the "dim" config value.
 * refreshApproximateLocation runs the query and stores the outcome in approximateLocationGranted.
 * isApproximateLocationAllowed only reads that stored flag, so a refresh must come first for a
 * current answer. parseFlAccuracy separately pulls an accuracy value from a Bundle.
 */
package app.location.dim;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.header.HeaderConfig;
import app.log.Logger;

public class VivoDimLocator {

    private static final String TAG = "VivoDimLocator";

    /**
     * Created from the application context on the first refresh and reused afterwards.
     */
    public static ContentResolver contentResolver = null;

    public static final Uri fuzzyLocationAppsUri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/fuzzy_location_apps");

    public static boolean approximateLocationGranted = false;

    public static boolean dimSupported = true;

    static {
        try {
            dimSupported = (ConfigProvider.ConfigStore.getInstance().getInt("dim", 15) & 2) == 2;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 获取选项 flAcc
     */
    public static float parseFlAccuracy(Bundle b) {
        if (b != null) {
            try {
                // A null Bundle, a missing flAcc key (parseFloat on null throws) or unparseable
                // text all give 2000; "150.5" gives 150.5f.
                return Float.parseFloat(b.getString("flAcc"));
            } catch (Exception ignore) {
            }
        }
        return 2000;
    }

    public static boolean isDimAvailable() {
        try {
            return (Build.VERSION.SDK_INT >= 30 && dimSupported);
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    public static boolean isApproximateLocationAllowed() {
        if (!isDimAvailable()) {
            return false;
        }
        return approximateLocationGranted;
    }

    public static void refreshApproximateLocation() {
        if (!isDimAvailable()) {
            return;
        }
        Cursor cursor = null;
        try {
            if (contentResolver == null) {
                contentResolver = AppContext.appContext.getContentResolver();
            }
            // Filters rows to this app's package name. Column 0 is package_name and column 1 is
            // selected_fuzzy, as read in the loop below.
            cursor = contentResolver.query(fuzzyLocationAppsUri, new String[]{"package_name", "selected_fuzzy"}, "package_name=?", new String[]{HeaderConfig.getPackageName()}, null);
            // 任一行选中了模糊定位即视为已授权
            boolean granted = false;
            while (cursor != null && cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                if (packageName != null && cursor.getInt(1) == 1) {
                    granted = true;
                    break;
                }
            }
            approximateLocationGranted = granted;
        } catch (IllegalArgumentException e) {
            Logger.exception(e);
            approximateLocationGranted = false;
        } catch (Exception e) {
            Logger.error(TAG, e);
            approximateLocationGranted = false;
        } catch (Throwable t) {
            approximateLocationGranted = false;
            throw t;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
