package listener;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;

/**
 * A registration with the network-location scheduler. typeFlag tells the requester apart. An
 * enabled listener that is not cache-only makes the scheduler ask the server every intervalMs; a
 * disabled or cache-only one only receives the fixes others cause (and, cache-only, the last fix
 * at once). A listener that is not continuous is removed after its first fix. A cache-enabled
 * listener takes, when added, a last fix younger than its interval at once; a high-accuracy one
 * has the iBeacons seen sent along; timeout, when set, bounds the request's wait for the server.
 */
public abstract class ListenerWrapper {
    public final int typeFlag;
    public volatile int intervalMs = 1000;
    public volatile boolean enabled = true;
    public volatile boolean cacheOnly;
    public volatile boolean cacheEnabled;
    public volatile boolean continuous = true;
    public volatile boolean highAccuracy;
    public volatile boolean sortByAge;
    public volatile int timeout, scanTimeout, requestTimeout;

    public ListenerWrapper(int typeFlag) {
        this.typeFlag = typeFlag;
    }

    public abstract void onNetworkLocation(AmapLocationNetwork location, AmapFps fps);

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setIntervalMs(int intervalMs) { this.intervalMs = intervalMs; }
    public void setInterval(int intervalMs) { setIntervalMs(intervalMs); }
    public void setCacheOnly(boolean cacheOnly) { this.cacheOnly = cacheOnly; }
    public void setCacheEnabled(boolean cacheEnabled) { this.cacheEnabled = cacheEnabled; }
    public void setContinuous(boolean continuous) { this.continuous = continuous; }
    public void setHighAccuracy(boolean highAccuracy) { this.highAccuracy = highAccuracy; }
    public void setSortByAge(boolean sortByAge) { this.sortByAge = sortByAge; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setScanTimeout(int scanTimeout) { this.scanTimeout = scanTimeout; }
    public void setRequestTimeout(int requestTimeout) { this.requestTimeout = requestTimeout; }
}
