package dispatch;

import com.amap.location.support.bean.location.AmapLocation;

import app.device.AppContext;
import app.location.api.LocationCallback;
import app.location.gnss.GnssAlgoManager;
import gnss.solver.ResultCallback;
import gnss.solver.SolverInput;
import handler.MessageHandler;
import handler.LooperHandle;

/**
 * The GNSS provider's soft-GNSS fallback. When no GNSS fix was accepted in time it asks the
 * algorithm host for the soft AGNSS fix; an accepted fix withdraws that request and asks for the
 * drift check that follows it. While started, the algorithms' fixes go to the callback on the
 * given looper.
 */
public class LocationDispatcher implements ResultCallback {
    public static final int SOFT_TYPE = 1;
    public static final int DRIFT_TYPE = 2;
    public final GnssAlgoManager algo;
    public final LocationCallback callback;
    public final MessageHandler handler;
    public final SolverInput input = new SolverInput();
    public volatile boolean started;
    public boolean softRequested;

    public LocationDispatcher(GnssAlgoManager algo, LocationCallback callback, LooperHandle config) {
        this.algo = algo;
        this.callback = callback;
        this.handler = AppContext.handlerFactory.createHandler(config, null);
        input.setCallback(this);
    }

    public void start() {
        started = true;
    }

    public void dispatch(AmapLocation location) {
        if (started) {
            algo.requestAlgo(DRIFT_TYPE, input);
        }
    }

    public void onGnssTimeout() {
        if (started && !softRequested) {
            softRequested = true;
            algo.requestAlgo(SOFT_TYPE, input);
        }
    }

    /** Withdraws the soft request, which also ends its tick in the algorithm host. */
    public void stopTimers() {
        if (softRequested) {
            softRequested = false;
            algo.removeAlgo(SOFT_TYPE);
        }
    }

    public void stop() {
        started = false;
        stopTimers();
        algo.removeAlgo(DRIFT_TYPE);
    }

    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onLocation(int status, final AmapLocation location) {
        if (started) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onLocation(location);
                }
            });
        }
    }
}
