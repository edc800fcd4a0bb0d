package app.location.provider;

import app.device.AppContext;
import app.location.api.GnssProvider;
import app.net.NetworkTypes;
import app.sensor.SensorProvider;
import location.gnss.GnssLocationManager;
import system.SystemStateProvider;

/**
 * One caller's system providers. Each is made from AppContext.providerFactory on first use and then
 * kept, so that what the caller registers stays on the instance it reaches again; a new start-up,
 * with a new factory and worker looper, makes them anew. The getters carry the names the callers
 * use.
 */
public class Providers {
    private Object factory;
    private GnssProvider gnss;
    private SensorProvider sensors;
    private SystemStateProvider state;

    /** Drops the providers made from an earlier start-up's factory. */
    private void follow() {
        if (factory != AppContext.providerFactory) {
            factory = AppContext.providerFactory;
            gnss = null;
            sensors = null;
            state = null;
        }
    }

    public synchronized GnssProvider getGnss() {
        follow();
        if (gnss == null) {
            gnss = AppContext.providerFactory.getGnssProvider();
        }
        return gnss;
    }

    public GnssProvider gnss() { return getGnss(); }
    public GnssProvider get() { return getGnss(); }
    public GnssProvider getManager() { return getGnss(); }

    /** The start-up's one GNSS request manager, whose request all GNSS listeners share. */
    public GnssLocationManager getClient() { return AppContext.gnssLocationManager; }

    public GnssProvider getLocationManager() { return getGnss(); }
    public GnssProvider getGnssManager() { return getGnss(); }
    public GnssProvider getLocationStatus() { return getGnss(); }

    public synchronized SensorProvider getSensors() {
        follow();
        if (sensors == null) {
            sensors = AppContext.providerFactory.getSensorProvider();
        }
        return sensors;
    }

    public synchronized SystemStateProvider getStateMonitor() {
        follow();
        if (state == null) {
            state = AppContext.providerFactory.getSystemStateProvider();
        }
        return state;
    }

    public SystemStateProvider getCacheStore() { return getStateMonitor(); }

    public NetworkState getNetworkState() { return NetworkState.INSTANCE; }

    /** The active network, read at each call. */
    public static class NetworkState {
        static final NetworkState INSTANCE = new NetworkState();

        public boolean isWifi() { return NetworkTypes.getNetworkClass() == 20; }

        public boolean isMobile() { return NetworkTypes.getNetworkClass() > 10 && !isWifi(); }
    }
}
