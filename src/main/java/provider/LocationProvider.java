package provider;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import locator.LocationListener;
import locator.Locator;

/**
 * A locator that LocatorFactory creates by class (no-argument constructor): its fixes go out
 * through deliver.
 */
public abstract class LocationProvider extends Locator {
    /** Ready once a callback takes its fixes. */
    public boolean isReady() {
        return callback != null;
    }

    public void deliver(AmapLocation location) {
        LocationListener l = callback;
        if (l != null) {
            l.onLocation(location);
        }
    }

    /** A network fix without valid coordinates is of no use to a locator. */
    public boolean isFiltered(AmapLocationNetwork location) {
        return !AmapLocation.isLocationCorrect(location);
    }
}
