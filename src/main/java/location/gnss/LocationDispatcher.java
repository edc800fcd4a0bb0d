/*
 * Forwards the manager's broadcast events to one LocationCallback and thins locations by that
 * callback's minTime and minDistance, remembering the last location it passed on. Codes 2 to 4 go
 * straight through as status, enabled and disabled calls.
 */
package location.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import handler.LooperHandle;
import app.dispatch.BaseForwarder;
import callback.LocationCallback;
import app.device.AppContext;

public class LocationDispatcher extends BaseForwarder<LocationCallback> {
    public AmapLocation lastLocation;
    public long lastLocationTime;

    public LocationDispatcher(LocationCallback listener, LooperHandle scanHost) {
        super(listener, scanHost);
    }

    @Override
    public void onEvent(int dataWhat, int arg1, int arg2, Object o) {
        switch (dataWhat) {
            case 1: {
                if (o == null) {
                    return;
                }
                AmapLocation location = (AmapLocation) o;
                // When the callback needs a fix, locations with a diagnosis type above 0 are
                // dropped.
                if (callback.isNeedFix() && location.getDiagnosisType() > 0) {
                    break;
                }
                // Callbacks asking for at most 1000 ms and 1 m get every location. Others get one
                // only after moving more than minDistance from, or waiting more than minTime
                // since, the last delivered location. For example, with 5000 ms and 50 m, a
                // location 3 s later and 20 m away is dropped.
                if (callback.getMinTime() <= 1000 && callback.getMinDistance() <= 1.0) {
                    callback.onLocationChanged(location);
                } else {
                    long intervalTime = AppContext.timer.currentMillis() - lastLocationTime;
                    if (location.distanceTo(lastLocation) > callback.getMinDistance()
                            || intervalTime > callback.getMinTime()) {
                        lastLocationTime = AppContext.timer.currentMillis();
                        lastLocation = location;
                        callback.onLocationChanged(location);
                    }
                }
                break;
            }
            case 2: {
                callback.onStatusChanged((String) o, arg1);
                break;
            }
            case 3: {
                callback.onProviderEnabled((String) o);
                break;
            }
            case 4: {
                callback.onProviderDisabled((String) o);
                break;
            }
        }
    }
}
