/*
 * Each getter fetches its framework manager from AppContext.appContext on every call, without
 * caching. AppContext.appContext must be set first, or the call throws a NullPointerException.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import app.device.AppContext;

/**
 * The framework managers of the application Context in AppContext.
 */
public final class SystemServices {

    public static PackageManager getPackageManager() {
        // The package manager comes straight from the Context, not through getSystemService.
        return AppContext.appContext.getPackageManager();
    }

    public static TelephonyManager getTelephonyManager() {
        // The other getters cast the getSystemService result for their service name to the
        // matching manager class.
        return (TelephonyManager) AppContext.appContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) AppContext.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) AppContext.appContext.getSystemService(Context.POWER_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) AppContext.appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) AppContext.appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) AppContext.appContext.getSystemService(Context.SENSOR_SERVICE);
    }
}
