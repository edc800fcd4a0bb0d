/*
 * Contract for a location source that is started, then fed network responses with their network
 * fix and fps features, and queried for a count, a last time and a status.
 */
package app.location.config;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import location.response.LocationResponse;

public interface LocationProvider {
    void start();

    void onLocationUpdate(LocationResponse response, AmapLocationNetwork net, AmapFps fps);

    int getCount();

    long getLastTime();

    int getStatus();
}
