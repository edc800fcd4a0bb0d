package app.location;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * The callbacks a location source calls on its listener.
 */
public interface LocationListener {
    void onLocationChanged(AmapLocation location);

    void onStatusChanged(String provider, int status);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    void onExtraLocation(AmapLocation location);
}
