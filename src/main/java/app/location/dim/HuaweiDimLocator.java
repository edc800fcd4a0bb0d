/*
 * Tracks whether the Huawei approximate-location permission is granted, gated by bit 4 of the
 * "dim" config value. Unlike the other locators, it makes no API-level check. The static block
 * loads the flags once. isApproximateLocationAllowed re-checks the permission only when d_get_dim
 * equals 1; otherwise it returns the value from the last refresh.
 */
package app.location.dim;

import app.config.ConfigProvider;
import app.log.Logger;
import util.PermissionUtil;

/**
 * 华为dim数据获取器
 */
public class HuaweiDimLocator {

    private static final String TAG = "HuaweiDimLocator";

    public static boolean dimDetectionEnabled;

    public static boolean approximateLocationGranted;

    public static boolean dimSupported;

    static {
        approximateLocationGranted = false;
        dimSupported = true;
        try {
            dimDetectionEnabled = ConfigProvider.ConfigStore.getInstance().getInt("d_get_dim", 0) == 1;
            // With the default 15, 15 & 4 is 4, so the flag is true unless config clears that bit.
            // If an exception is thrown, the values assigned above remain.
            dimSupported = (ConfigProvider.ConfigStore.getInstance().getInt("dim", 15) & 4) == 4;
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 设备是否支持dim
     */
    public static boolean isDimSupported() {
        try {
            return dimSupported;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }

    public static boolean isApproximateLocationAllowed() {
        if (!isDimSupported()) {
            return false;
        }
        if (dimDetectionEnabled) {
            refreshApproximateLocation();
        }
        return approximateLocationGranted;
    }

    /**
     * 刷新定位权限是否授权
     */
    public static void refreshApproximateLocation() {
        if (!isDimSupported()) {
            return;
        }
        approximateLocationGranted = PermissionUtil.hasPermission("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
    }

}
