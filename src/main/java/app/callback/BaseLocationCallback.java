package app.callback;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Receives the fixes and provider changes of a location source. Every method does nothing until
 * overridden. onExtraLocation is the secondary fix (a sub location beside the main one).
 */
public abstract class BaseLocationCallback {

    public void onLocationChanged(AmapLocation location) {
    }

    public void onStatusChanged(String provider, int status) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onExtraLocation(AmapLocation location) {
    }
}
