package location.age;

import com.amap.location.support.bean.wifi.AmapWifi;

import app.storage.KeyValueStore;
import app.device.AppContext;

public final class WifiAgeEstimator extends AgeEstimator<AmapWifi> {
    public static final String TAG = "WifiAgeEstimator";
    public long lastUpdateTime;
    public boolean enabled;

    public WifiAgeEstimator(String s, final KeyValueStore cacheStore) {
        super(s, cacheStore);
    }

    public WifiAgeEstimator(String s, final KeyValueStore cacheStore, final int unused) {
        super(s, cacheStore);
    }

    @Override
    public int getMaxSize() {
        return AgeConfig.wifiMaxSize;
    }

    @Override
    public long getLastUpdateTime(final AmapWifi amapWifi) {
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
        if (amapWifi == null) {
            return "";
        }
        return amapWifi.getKey();
    }

    @Override
    public void setLastUpdateTime(final AmapWifi amapWifi, final long n, final boolean b) {
        if (amapWifi == null) {
            return;
        }
        // The time is stored unchanged only when freshOnly is off and either the estimator is
        // disabled or the flag is false. Otherwise it is back-dated unless the access point is
        // connected.
        if (!AgeConfig.freshOnly && (!this.enabled || !b)) {
            amapWifi.lastUpdateUtcMills = n;
            return;
        }
        long n2 = n;
        // Example: n=1000000, now=1000500, timestamp=1000200 gives 999700.
        if (!amapWifi.connected) {
            // Shift back by the time elapsed since the access point was scanned
            n2 = n - (AppContext.clock.now() - amapWifi.timestamp);
        }
        amapWifi.lastUpdateUtcMills = n2;
    }

    @Override
    public boolean isChanged(final AmapWifi amapWifi, final int n) {
        // Needs a non-null argument. With freshOnly, an unconnected access point always counts as
        // changed while the estimator is disabled.
        return (AgeConfig.freshOnly && !amapWifi.connected && !this.enabled) || n != this.getSignal(amapWifi);
    }

    @Override
    public int getSignal(final AmapWifi amapWifi) {
        if (amapWifi == null) {
            // A null access point reports -113, which isChanged compares like any other signal.
            return -113;
        }
        return amapWifi.rssi;
    }
}
