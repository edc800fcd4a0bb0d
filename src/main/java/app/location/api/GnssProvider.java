/*
 * Declares the GNSS and location calls the rest of the code uses. Each registration takes a
 * callback and a LooperHandle and pairs with a removal that takes the callback: requestGpsUpdates
 * with removeGpsUpdates, requestPassiveUpdates with unregisterPassiveUpdates, addNmeaListener with
 * removeNmeaListener, plus the status, measurements and navigation register and unregister pairs.
 * Every one of these returns a boolean.
 */
package app.location.api;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

import handler.LooperHandle;

/**
 * The system GNSS and location provider: GPS and passive fixes, satellite status, NMEA, raw
 * measurements and navigation messages.
 */
public interface GnssProvider {
    boolean requestGpsUpdates(LocationCallback callback, LooperHandle config);

    boolean requestPassiveUpdates(LocationCallback callback, LooperHandle config);

    boolean removeGpsUpdates(LocationCallback callback);

    boolean unregisterPassiveUpdates(LocationCallback callback);

    boolean isNetworkProviderEnabled();

    boolean isGpsProviderEnabled();

    boolean isGpsRequesting();

    String[] getDebugInfo(long flag);

    void applyCompatCallbacks();

    boolean registerStatusCallback(StatusCallback callback, LooperHandle config);

    boolean unregisterStatusCallback(StatusCallback callback);

    boolean addNmeaListener(NmeaCallback callback, LooperHandle config);

    boolean removeNmeaListener(NmeaCallback callback);

    boolean unregisterMeasurementsCallback(MeasurementsCallback callback);

    boolean registerMeasurementsCallback(MeasurementsCallback callback, LooperHandle config);

    boolean registerNavigationCallback(NavigationCallback callback, LooperHandle config);

    boolean unregisterNavigationCallback(NavigationCallback callback);

    /**
     * Takes the satellites used in the fix and those visible, and returns an int level.
     */
    int getPowerLevel(int usedSvCount, int visibleSvCount);

    List<AmapSatellite> getSatellites();

    Object[] getExtraObjects();

    int getListenerHash();

    String describe();

    void setFilterGps(boolean filter);

    void restartUpdates();
}
