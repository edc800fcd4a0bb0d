/*
 * Declares the location service contract: starting and stopping main, network and semantics
 * location updates that report to caller callbacks, one synchronous location check that returns a
 * ResultInfo, and setters that pass scene, app status, language and sensor settings into the
 * service.
 */
package app.location2;

import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import app.constants2.ResultInfo;

import callback.LocationCallback;
import app.setting.SensorSettings;
import locating.LocateOptions;
import satellite.SatelliteListener;

public interface LocationApi {

    /**
     * In the implementation, listener replaces the callback from any previous request rather than
     * being added beside it.
     */
    void requestLocationUpdates(int scene, long minInterval, float minDistance, boolean cacheOnly,
           LocationCallback listener);

    void updateLocationMatch(LocationMatch locationMatch);

    void setSatelliteListener(SatelliteListener satelliteListener);

    void removeNetworkLocationUpdates();

    void sendSyncEvent(String eventId, long longValue1, long longValue2, String n);

    boolean isAppForeground();

    void setLocationScene(int scene);

    String getVersion();

    void setDic(String dic);

    void setAppStatus(boolean status);

    void flushStats();

    void reportStatus(int eventType, int step, long timestamp, long mileage, String extras);

    /**
     * In the implementation this runs on the caller's thread, unlike the update methods, which
     * return before their work runs.
     */
    ResultInfo discernLocation(Location location, LocateOptions options);

    void removeLocationUpdates();

    void requestNetworkLocationUpdates(long minInterval, boolean cacheOnly,
           LocationCallback listener);

    void setGeoInfoAllowed(boolean debugAllowed);

    void setSensorConfig(SensorSettings config);

    void removeSemanticsLocationUpdates();

    void requestSemanticsLocationUpdates(long minInterval, boolean cacheOnly,
           LocationCallback listener);

    void setLanguage(String lang);
}
