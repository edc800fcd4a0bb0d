package app.tracker;

import com.amap.location.support.bean.location.AmapLocation;

import app.device.AppContext;

/**
 * Says whether a localization track exists: the host has given link info, and more than
 * minFixes fixes arrived since, the last one less than MAX_AGE_MS ago.
 */
public class FixTracker {
    public static final long MAX_AGE_MS = 5000;

    public final int minFixes;
    public String info;
    public int fixes;
    public long lastFixTime;

    public FixTracker(int minFixes) {
        this.minFixes = minFixes;
    }

    /** New link info starts the count again; null or empty means no track. */
    public synchronized void setInfo(String info) {
        this.info = info;
        fixes = 0;
    }

    public synchronized void update(AmapLocation location) {
        fixes++;
        lastFixTime = AppContext.MonotonicClock.now();
    }

    public synchronized boolean isReady() {
        return info != null && !info.isEmpty() && fixes > minFixes
                && AppContext.MonotonicClock.now() - lastFixTime < MAX_AGE_MS;
    }
}
