/*
 * Lazily created singleton that forwards location events to one LocationDelegate. start(config,
 * true) stops the current delegate, then reads the "inout" JSON config: iod, interval (default
 * 2000), rgm, filter_ins (default true) and osd_scene. It builds IodDiscern2 when iod is true,
 * IodDiscern otherwise, and hands it the LooperHandle through onConfigured. Every other method is
 * a pass-through guarded against a null delegate, so calls before the first start with fix true
 * are ignored.
 */
package app.iod;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;

import app.config.ConfigProvider;
import handler.LooperHandle;

public class LocationManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile LocationManager instance;
    private static Object sLock = new Object();

    private LocationDelegate delegate;

    public static LocationManager getInstance() {
        if (instance == null) {
            synchronized (sLock) {
                if (instance == null) {
                    instance = new LocationManager();
                }
            }
        }

        return instance;
    }

    private LocationManager() {

    }

    public void start(LooperHandle config, boolean fix) {

        // With fix false the current delegate, if any, keeps running unchanged.
        if (!fix) {
            return;
        }

        // The current delegate is stopped before a new one replaces it.
        stop();

        JSONObject iodJson = ConfigProvider.ConfigStore.getInstance().getJson("inout", new JSONObject());
        boolean useDiscern2 = iodJson.optBoolean("iod", false);
        int interval = iodJson.optInt("interval", 2000);
        boolean rgm = iodJson.optBoolean("rgm", false);
        boolean insFilter = iodJson.optBoolean("filter_ins", true);
        String scene = iodJson.optString("osd_scene", "");

        if (useDiscern2) {
            delegate = new IodDiscern2(interval, rgm, insFilter, scene);
        } else {
            delegate = new IodDiscern(interval, rgm, insFilter, scene);
        }

        delegate.onConfigured(config);
    }

    public void pause() {
        if (delegate != null) {
            delegate.onPause();
        }
    }

    public void setInFence(boolean inFence) {
        if (delegate != null) {
            delegate.onFenceChanged(inFence);
        }
    }

    public void onFix(AmapLocation fix) {
        if (delegate != null) {
            // The flag is always passed as true.
            delegate.onFixResult(fix, true);
        }
    }

    public void onCache(AmapLocation cache) {

        if (delegate != null) {
            delegate.onCachedLocation(cache);
        }
    }

    public void onLocation(AmapLocation loc) {

        if (delegate != null) {
            delegate.onLocationUpdate(loc);
        }
    }

    /**
     * The delegate reference is kept after stopping, so later forwarded calls still reach the
     * stopped delegate until start replaces it.
     */
    public void stop() {
        if (delegate != null) {
            delegate.onStop();
        }
    }


    public interface LocationDelegate {
        void onPause();

        void onCachedLocation(AmapLocation cache);

        void onFenceChanged(boolean inFence);

        void onStop();

        void onConfigured(LooperHandle config);

        void onLocationUpdate(AmapLocation loc);

        void onFixResult(AmapLocation fix, boolean flag);

    }


}
