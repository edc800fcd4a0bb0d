package callback;

import com.amap.location.support.bean.location.AmapLocation;

import app.callback.BaseLocationCallback;

/**
 * A named location callback with the minimum time and distance between fixes it wants, and
 * whether it wants fixes only (no diagnosed ones). The system providers call onLocation, which is
 * onLocationChanged.
 */
public abstract class LocationCallback extends BaseLocationCallback implements app.location.api.LocationCallback {
    public final String tag;
    public volatile long minTime;
    public volatile double minDistance;
    public volatile boolean needFix;

    public LocationCallback() {
        this("");
    }

    public LocationCallback(String tag) {
        this.tag = tag;
    }

    public String getTag() { return tag; }
    public long getMinTime() { return minTime; }
    public long getMinTimeMs() { return minTime; }
    public void setMinTime(long minTime) { this.minTime = minTime; }
    public double getMinDistance() { return minDistance; }
    public void setMinDistance(double minDistance) { this.minDistance = minDistance; }
    public boolean isNeedFix() { return needFix; }
    public void setNeedFix(boolean needFix) { this.needFix = needFix; }

    @Override
    public void onLocation(AmapLocation location) {
        onLocationChanged(location);
    }
}
