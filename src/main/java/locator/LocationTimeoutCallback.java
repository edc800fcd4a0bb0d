package locator;

import com.amap.location.support.bean.location.AmapLocation;

import app.device.AppContext;
import handler.MessageHandler;
import handler.LooperHandle;

/**
 * Takes the tagged fixes of several locators. A fix of lower priority than the last accepted one
 * is ignored; when no accepted fix follows within the timeout, the priority is forgotten and
 * onFenceTimeout runs on the given looper.
 */
public abstract class LocationTimeoutCallback implements LocationListener {
    public static final int NO_PRIORITY = Integer.MIN_VALUE;
    public final long timeoutMs;
    public final MessageHandler handler;
    private int currentPriority = NO_PRIORITY;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            synchronized (LocationTimeoutCallback.this) {
                currentPriority = NO_PRIORITY;
            }
            onFenceTimeout();
        }
    };

    public LocationTimeoutCallback(long timeoutMs, LooperHandle looper) {
        this.timeoutMs = timeoutMs;
        this.handler = AppContext.threads.createHandler(looper, null);
    }

    public abstract void onFenceLocation(AmapLocation location);

    public abstract void onFenceIgnored(AmapLocation location);

    public abstract void onFenceTimeout();

    public synchronized int getCurrentPriority() {
        return currentPriority;
    }

    @Override
    public void onLocation(AmapLocation location) {
        synchronized (this) {
            if (location.getPriority() < currentPriority) {
                onFenceIgnored(location);
                return;
            }
            currentPriority = location.getPriority();
            handler.cancel(timeout);
            handler.postDelayed(timeout, timeoutMs);
        }
        onFenceLocation(location);
    }
}
