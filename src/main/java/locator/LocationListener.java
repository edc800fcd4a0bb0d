/*
 * Receives fixes one by one; FenceCallback and LocationTimeoutCallback both implement it, so they
 * can be chained.
 */
package locator;

import com.amap.location.support.bean.location.AmapLocation;

public interface LocationListener {
    void onLocation(AmapLocation location);
}
