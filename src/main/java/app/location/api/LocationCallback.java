package app.location.api;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Receives fixes and provider changes; also gives the minimum time and distance between fixes.
 */
public interface LocationCallback {
    long getMinTimeMs();

    double getMinDistance();

    void onLocation(AmapLocation location);

    void onProviderDisabled(String provider);

    void onProviderEnabled(String provider);

    void onStatusChanged(String provider, int status);
}
