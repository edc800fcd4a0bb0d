package provider;

import com.amap.location.support.bean.location.AmapLocation;

import rtk.RtkListener;
import app.scene.DataReporter;

/**
 * A location provider that the engine runs for one listener. request() starts it at an interval
 * and remove() stops it; isActive() holds between the two.
 */
public abstract class BaseProvider {
    public RtkListener listener;
    public long intervalMs = 1000L;
    public volatile boolean active;

    public void request(RtkListener listener, long intervalMs) {
        this.listener = listener;
        this.intervalMs = intervalMs;
        active = true;
        start();
    }

    public void remove() {
        active = false;
        stop();
    }

    public boolean isActive() {
        return active;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    /** Records the fix as the SDK's last fix and hands it to the listener. */
    public void notifyListeners(AmapLocation location) {
        DataReporter.lastGpsLocation = location;
        if (listener != null) {
            listener.onLocation(location);
        }
    }

    public abstract void init();

    public abstract boolean isRunning();

    public abstract void start();

    public abstract void stop();

    public abstract void release();

    public abstract void onPause();

    public abstract void onForeground(boolean isForeground);

    public abstract void onDestroy();

    public abstract void onNetworkLocation(AmapLocation location);

    public abstract void setHighRate(boolean rate);
}
