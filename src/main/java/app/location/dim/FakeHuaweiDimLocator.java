/*
 * Decides whether approximate location may be used on API level 30 or higher, and whether the
 * device is flagged by a fake-device check. The static block reads the feature flags once from
 * remote config. isApproximateLocationAllowed checks isDimAvailable, optionally refreshes the
 * cached grant through a permission check, and returns the cached flag. isFakeHuawei works out its
 * answer on the first call and stores it in cachedFakeResult, which later calls return.
 */
package app.location.dim;

import android.os.Build;

import app.config.ConfigProvider;
import app.header.HeaderConfig;
import app.log.Logger;
import app.net.DeviceSupport;
import app.net.StringUtils;
import util.PermissionUtil;

public class FakeHuaweiDimLocator {

    private static final String TAG = "FakeHuaweiDimLocator";

    /**
     * Result of the last permission check; stays false until refreshApproximateLocation runs on a
     * device where the feature is available.
     */
    public static boolean approximateLocationGranted = false;

    public static boolean dimSupported = true;

    /**
     * Null means not yet computed. Nothing here clears it, so later changes to fake_huawei have no
     * effect in this process.
     */
    public static Boolean cachedFakeResult = null;

    public static boolean dimDetectionEnabled = false;

    static {
        try {
            dimDetectionEnabled = ConfigProvider.ConfigStore.getInstance().getInt("d_get_dim", 0) == 1;
            // The default 15 has bit 8 set (15 & 8 is 8), so the feature is on when there is no
            // "dim" entry. If the first read throws, this line is skipped and dimSupported keeps
            // its initializer, true.
            dimSupported = (ConfigProvider.ConfigStore.getInstance().getInt("dim", 15) & 8) == 8;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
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
        if (dimDetectionEnabled) {
            refreshApproximateLocation();
        }
        return approximateLocationGranted;
    }

    public static void refreshApproximateLocation() {
        if (!isDimAvailable()) {
            return;
        }
        approximateLocationGranted = PermissionUtil.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
    }

    public static boolean isFakeHuawei() {
        if (cachedFakeResult != null) {
            return cachedFakeResult.booleanValue();
        }
        // For a device none of these checks recognize, an empty OAID or one that matches an entry
        // in the comma-separated fake_huawei list (case ignored) gives false. Any Throwable during
        // the check falls through to true.
        if (!DeviceSupport.isHuawei() && !DeviceSupport.isHonor() && !DeviceSupport.isEmui() && !DeviceSupport.isHarmonyOs()) {
            try {
                String oaid = HeaderConfig.getOaid();
                if (StringUtils.isEmpty(oaid)) {
                    cachedFakeResult = Boolean.FALSE;
                    return false;
                }
                String fakeList = ConfigProvider.ConfigStore.getInstance().getString("fake_huawei", "");
                if (!StringUtils.isEmpty(fakeList)) {
                    String[] parts = fakeList.split(",");
                    for (String part : parts) {
                        if (oaid.equalsIgnoreCase(part)) {
                            cachedFakeResult = Boolean.FALSE;
                            return false;
                        }
                    }
                }
            } catch (Throwable t) {
                Logger.error(TAG, t);
            }
            cachedFakeResult = Boolean.TRUE;
            return true;
        } else {
            cachedFakeResult = Boolean.FALSE;
            return false;
        }
    }
}
