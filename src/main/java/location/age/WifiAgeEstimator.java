/*
 * Adapts AmapWifi to AgeEstimator, taking its limits from the Wi-Fi fields of AgeConfig. Unlike
 * the cell variant it keeps a real enabled flag, written by setEnabled or directly by
 * AgeManager.setWifiEnabled. That flag, together with freshOnly and the connected state, decides
 * whether scan times are back-dated and whether an entry counts as changed without a signal
 * change.
 */
package location.age;

import com.amap.location.support.bean.wifi.AmapWifi;

import app.storage.KeyValueStore;
import app.device.AppContext;

public final class WifiAgeEstimator extends AgeEstimator<AmapWifi> {
    public static final String TAG = "WifiAgeEstimator";
    public long lastUpdateTime;
    public boolean enabled;

    public WifiAgeEstimator(String name, final KeyValueStore cacheStore) {
        super(name, cacheStore);
    }

    /**
     * The int argument is ignored, so this behaves exactly like the two-argument constructor.
     */
    public WifiAgeEstimator(String name, final KeyValueStore cacheStore, final int unused) {
        super(name, cacheStore);
    }

    @Override
    public int getMaxSize() {
        return AgeConfig.wifiMaxSize;
    }

    @Override
    public long getLastUpdateTime(final AmapWifi amapWifi) {
        // A null entry reads as last updated at 0.
        if (amapWifi == null) {
            return 0L;
        }
        return amapWifi.lastUpdateUtcMills;
    }

    @Override
    public long getMaxAge() {
        return AgeConfig.wifiMaxAge;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getKey(final AmapWifi amapWifi) {
        // A null entry maps to the empty string key instead of throwing.
        if (amapWifi == null) {
            return "";
        }
        return amapWifi.getKey();
    }

    @Override
    public void setLastUpdateTime(final AmapWifi amapWifi, final long time, final boolean changed) {
        if (amapWifi == null) {
            return;
        }
        // The time is stored unchanged only when freshOnly is off and either the estimator is
        // disabled or changed is false. Otherwise it is back-dated unless the access point is
        // connected.
        if (!AgeConfig.freshOnly && (!this.enabled || !changed)) {
            amapWifi.lastUpdateUtcMills = time;
            return;
        }
        long lastUpdateUtcMills = time;
        // Example: time=1000000, now=1000500, timestamp=1000200 gives 999700.
        if (!amapWifi.connected) {
            // Shift back by the time elapsed since the access point was scanned
            lastUpdateUtcMills = time - (AppContext.clock.now() - amapWifi.timestamp);
        }
        // A connected access point keeps the given time unshifted.
        amapWifi.lastUpdateUtcMills = lastUpdateUtcMills;
    }

    @Override
    public boolean isChanged(final AmapWifi amapWifi, final int previousSignal) {
        // The result is true without a signal change only when freshOnly is on, the access point
        // is not connected and the estimator is disabled. Example: freshOnly on, connected false,
        // enabled true, previousSignal -60 and rssi -60 give false.
        return (AgeConfig.freshOnly && !amapWifi.connected && !this.enabled) || previousSignal != this.getSignal(amapWifi);
    }

    @Override
    public int getSignal(final AmapWifi amapWifi) {
        if (amapWifi == null) {
            return -113;
        }
        return amapWifi.rssi;
    }
}
