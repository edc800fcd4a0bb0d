/*
 * The type is fixed at construction; each subclass must handle fixes, RTK fixes and status
 * changes.
 */
package rtk;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * Receives a locator's fixes, its RTK fixes and its status.
 */
public abstract class RtkListener {
    public final int type;

    public RtkListener(int type) {
        this.type = type;
    }

    public abstract void onLocation(AmapLocation location);

    public abstract void onStatusChanged(String provider, int status);

    public abstract void onRtkLocation(AmapLocation location);

    /**
     * Provider enable and disable default to doing nothing, so subclasses override them only when
     * needed.
     */
    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }
}
