package app.iod;

import com.amap.location.support.bean.location.AmapLocation;

import app.guard.LocationGuarder;
import handler.LooperHandle;

/**
 * The GNSS provider's link to the location guard: the guard runs while the provider runs and
 * records each GNSS fix, so that its tracker follows them for the scene classifiers.
 */
public class IodRecorder {
    private static final IodRecorder instance = new IodRecorder();

    public static IodRecorder getInstance() {
        return instance;
    }

    public void init(LooperHandle config) {
        LocationGuarder.getInstance().start(null);
    }

    public void record(AmapLocation location) {
        LocationGuarder.getInstance().onLocation(location);
    }

    public void stop() {
        LocationGuarder.getInstance().stop();
    }
}
