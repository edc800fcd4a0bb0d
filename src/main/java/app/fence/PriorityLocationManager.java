/*
 * Runs the locators for whichever fence is currently entered and passes the located results on to
 * a listener. setFence first stops whatever was running. For each fence entry it then obtains a
 * locator from LocatorManager, sets its interval, minimum time and priority, and starts it. Each
 * locator gets a PriorityFenceCallback carrying the entry's priority and one
 * PriorityTimeoutCallback shared by all of them. The callbacks drop results outside the current
 * fence and fill in the fence's poi id. The shared callback stops lower-priority locators on a
 * result and restarts every listed locator on a 3000 ms timeout.
 */
package app.fence;

import com.amap.location.fusion.original.specific.LocatorManager;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayList;
import java.util.List;

import app.net.StringUtils;

import loader.FenceLoader;

import handler.LooperHandle;

import locator.FenceCallback;
import locator.Locator;
import locator.LocationListener;
import locator.LocationTimeoutCallback;

import app.log.Logger;

public class PriorityLocationManager {
    /**
     * Only the locators that were found and started for the current fence; stopAll empties it.
     */
    public List<Locator> locators;
    public PriorityTimeoutCallback timeoutCallback;
    public LocationListener listener;
    /**
     * Null after stopAll and before the next setFence; PriorityFenceCallback reads it to filter
     * results.
     */
    public Fence fence;
    public FenceLoader loader;

    public PriorityLocationManager(FenceLoader fenceLoader, LocationListener listener, LooperHandle looper) {
        this.loader = fenceLoader;
        this.locators = new ArrayList<>();
        this.timeoutCallback = new PriorityTimeoutCallback(looper);
        this.listener = listener;
    }

    public void setFence(Fence fenceToSet) {
        // A null fence is ignored and leaves the running locators untouched.
        if (fenceToSet != null) {
            stopAll();
            this.fence = fenceToSet;
            for (Fence.FenceEntry entry : this.fence.entries) {
                // Entries whose locator id yields null are skipped, so the list can be shorter
                // than the entry list.
                Locator locator = LocatorManager.getInstance().getOrCreate(entry.locatorId);
                if (locator != null) {
                    locator.setInterval(entry.interval);
                    locator.setMinTime(entry.minTime);
                    locator.setPriority(entry.priority);
                    // Each locator gets its own callback with the entry priority, but all of them
                    // share one timeout callback.
                    locator.setCallback(new PriorityFenceCallback(entry.priority, this.timeoutCallback));
                    locator.start();
                    this.locators.add(locator);
                }
            }
        }
    }

    public void stopAll() {
        for (Locator locator : this.locators) {
            locator.stop();
        }
        // Without clearing, the next setFence would append to old locators and later stop or
        // restart them again.
        this.locators.clear();
        // Clearing the fence makes PriorityFenceCallback drop results that arrive after the stop.
        this.fence = null;
    }

    public class PriorityTimeoutCallback extends LocationTimeoutCallback {
        public PriorityTimeoutCallback(LooperHandle looper) {
            super(3000L, looper);
        }

        @Override public void onFenceLocation(AmapLocation amapLocation) {
            // a result of higher priority makes the weaker locators unnecessary
            for (Locator locator : PriorityLocationManager.this.locators) {
                // The comparison is strict, so a result of priority 3 stops locators of priority 1
                // and 2 but keeps those of priority 3. Stopped locators stay in the list.
                if (locator.getPriority() < amapLocation.getPriority()) {
                    locator.stop();
                }
            }
            if (PriorityLocationManager.this.listener != null) {
                PriorityLocationManager.this.listener.onLocation(amapLocation);
            }
        }

        @Override public void onFenceIgnored(AmapLocation amapLocation) {
        }

        @Override public void onFenceTimeout() {
            Logger.debug("prilocmgr", "time out, curr-pri:" + getCurrentPriority());
            for (Locator locator : PriorityLocationManager.this.locators) {
                // Restarts every listed locator, including those stopped earlier by a
                // higher-priority result.
                locator.start();
            }
        }
    }

    public class PriorityFenceCallback extends FenceCallback {
        public PriorityFenceCallback(int priority, LocationTimeoutCallback callback) {
            super(priority, callback);
        }

        @Override public void onLocation(AmapLocation amapLocation) {
            // Read into a local once, so the containment check and the poi id come from the same
            // fence.
            Fence fence = PriorityLocationManager.this.fence;
            if (fence == null || !fence.contains(amapLocation.getLatitude(), amapLocation.getLongitude())) {
                Logger.debug("prilocmgr", "loc out of fence:" + amapLocation.getLatitude() + "#" + amapLocation.getLongitude());
                return;
            }
            // Only an empty poi id is replaced; a poi id the locator already set is kept.
            if (StringUtils.isEmpty(amapLocation.getPoiid())) {
                amapLocation.setPoiid(fence.poiId);
            }
            super.onLocation(amapLocation);
        }
    }
}
