package locator;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Tags each fix with its priority (a fence entry's priority, or a fence group's id) and hands it
 * to the shared timeout callback.
 */
public class FenceCallback implements LocationListener {
    public final int priority;
    public final LocationTimeoutCallback target;

    public FenceCallback(int priority, LocationTimeoutCallback target) {
        this.priority = priority;
        this.target = target;
    }

    @Override
    public void onLocation(AmapLocation location) {
        location.setPriority(priority);
        target.onLocation(location);
    }
}
