package app.engine;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.json.JSONObject;

import app.device.AppContext;
import app.fence.SpecificFenceManager;
import app.gps.GpsProvider;
import app.location.LocationCallback;
import app.location.provider.Providers;
import app.scene.DataReporter;
import handler.LooperHandle;
import listener.ListenerWrapper;
import rtk.RtkListener;
import satellite.SatelliteListener;
import system.SystemStateCallback;

/**
 * Produces the drive engine's fixes. The request type is a bit set: 1 GNSS (GpsProvider), 2
 * network, 4 indoor (the specific fences, whose indoor locators run inside a fence; only beside
 * another). Network fixes come from the scheduler every interval while the engine is enabled; while
 * it is not, or when the request has no network, the engine only takes the fixes others cause, and
 * those without network in the request are secondary fixes (onExtraLocation), as are GpsProvider's
 * RTK fixes. The fences see every fix the engine gets. GPS turning on or off reaches
 * onProviderEnabled/Disabled; the providers' switches are kept in DataReporter. All runs on the
 * looper.
 */
public class LocationEngine {
    public static final int GPS = 1, NETWORK = 2, INDOOR = 4;

    public final boolean isMain;
    public final LocationCallback callback;
    public final JSONObject params;
    public final LooperHandle looper;
    public volatile int type;
    public volatile long interval;
    public volatile boolean enabled = true;
    public volatile boolean background;
    public final Providers providers = new Providers();
    public GpsProvider gps;
    public SpecificFenceManager fenceManager;
    public volatile SatelliteListener satelliteListener;

    public final ListenerWrapper networkListener = new ListenerWrapper(1) {
        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
            if (gps != null) {
                gps.onNetworkLocation(location);
            }
            onFix(location);
            if ((type & NETWORK) != 0) {
                callback.onLocationChanged(location);
            } else {
                callback.onExtraLocation(location);
            }
        }
    };

    public final RtkListener gpsListener = new RtkListener(0) {
        @Override
        public void onLocation(AmapLocation location) {
            onFix(location);
            callback.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            callback.onStatusChanged(provider, status);
        }

        @Override
        public void onRtkLocation(AmapLocation location) {
            callback.onExtraLocation(location);
        }
    };

    public final SystemStateCallback providerWatcher = new SystemStateCallback() {
        @Override
        public long getFlags() {
            return 1;
        }

        @Override
        public void onEvent(long eventFlag, JSONObject data) {
            boolean now = providers.getGnss().isGpsProviderEnabled();
            DataReporter.networkEnabled = providers.getGnss().isNetworkProviderEnabled();
            if (now != DataReporter.gpsEnabled) {
                DataReporter.gpsEnabled = now;
                if (now) {
                    callback.onProviderEnabled("gps");
                } else {
                    callback.onProviderDisabled("gps");
                }
            }
        }
    };

    public LocationEngine(boolean isMain, LocationCallback callback, JSONObject params, LooperHandle looper) {
        this.isMain = isMain;
        this.callback = callback;
        this.params = params;
        this.looper = looper;
        fenceManager = SpecificFenceManager.create(looper);
        if (fenceManager != null) {
            fenceManager.setListener(callback::onLocationChanged);
        }
    }

    void onFix(AmapLocation location) {
        if (fenceManager != null && location != null) {
            fenceManager.onLocationChanged(location);
        }
    }

    public synchronized void start(int type, long intervalMs) {
        boolean running = this.type != 0;
        this.type = type;
        this.interval = intervalMs;
        networkListener.setInterval((int) intervalMs);
        networkListener.setEnabled(enabled && (type & NETWORK) != 0);
        AppContext.locationDispatcher.addListener(networkListener, false, looper);
        if ((type & GPS) != 0) {
            if (gps == null) {
                gps = new GpsProvider(isMain, looper);
                gps.setSatelliteListener(satelliteListener);
                gps.setHighRate(!background);
            }
            if (gps.isActive() && gps.getIntervalMs() != intervalMs) {
                gps.remove();
            }
            if (!gps.isActive()) {
                gps.request(gpsListener, intervalMs);
            }
        } else if (gps != null && gps.isActive()) {
            gps.remove();
        }
        if (fenceManager != null) {
            if ((type & INDOOR) != 0) {
                fenceManager.startFence();
            } else {
                fenceManager.stopFence();
            }
        }
        if (!running) {
            DataReporter.gpsEnabled = providers.getGnss().isGpsProviderEnabled();
            DataReporter.networkEnabled = providers.getGnss().isNetworkProviderEnabled();
            providers.getStateMonitor().startListening(providerWatcher, looper);
        }
    }

    public synchronized void stop() {
        if (type == 0) {
            return;
        }
        type = 0;
        AppContext.locationDispatcher.removeListener(networkListener);
        if (gps != null && gps.isActive()) {
            gps.remove();
        }
        if (fenceManager != null) {
            fenceManager.stopFence();
        }
        providers.getStateMonitor().stopListening(providerWatcher);
    }

    /** A disabled engine asks the server no more; it keeps the fixes others cause. */
    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (type != 0) {
            start(type, interval);
        }
    }

    /** The app came to the foreground. */
    public void enableLocation() {
        setEnabled(true);
        if (fenceManager != null) {
            fenceManager.onForeground();
        }
    }

    public synchronized void setSatelliteListener(SatelliteListener listener) {
        satelliteListener = listener;
        if (gps != null) {
            gps.setSatelliteListener(listener);
        }
    }

    /** In the background GNSS runs at its low rate. */
    public synchronized void setBackground(boolean background) {
        this.background = background;
        if (gps != null) {
            gps.setHighRate(!background);
        }
    }
}
