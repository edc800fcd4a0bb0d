package base;

import com.amap.location.support.bean.location.AmapLocation;

import locator.LocationListener;

/**
 * A fence that the location engine runs: the engine feeds it fixes and lifecycle events, and the
 * fixes it makes reach the listener the engine sets.
 */
public abstract class FenceManager {
    public volatile LocationListener listener;

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public abstract boolean isRunning();

    public abstract void startFence();

    public abstract void stopFence();

    public abstract void onLocationChanged(AmapLocation location);

    public abstract void onForeground();

    public abstract void onNetworkChanged(boolean connected);

    public abstract void onScreenChanged(boolean screenOn);

    public abstract void onInit();

    public abstract void release();

    public abstract void onDestroy();

    public void stop() {
        stopFence();
    }

    /** Hands a fence fix to the engine's listener; without one it is dropped. */
    public void reportLocation(AmapLocation location) {
        LocationListener l = listener;
        if (l != null) {
            l.onLocation(location);
        }
    }
}
