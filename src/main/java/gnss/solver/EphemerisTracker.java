/*
 * Watches for ephemeris files announced by EphemerisManager and loads each one through
 * AppContext.ephemeris.loadNavigation, keeping the returned state in navState. register and
 * unregister add or remove the listener at most once each, with callbacks delivered on host.
 * unregister also sets navState to idle, so isNavOk reports false until a new load.
 */
package gnss.solver;

import app.ephemeris.EphemerisListener;
import app.ephemeris.EphemerisManager;
import app.net.StringUtils;
import handler.LooperHandle;
import app.device.AppContext;
import app.log.Logger;

/**
 * 星历跟踪
 */
public class EphemerisTracker {

    public final int stateIdle = 0;
    public final int stateActive = 1;
    public String ephemerisPath;
    public int navState = stateIdle;
    public LooperHandle host;
    public boolean registered;
    public EphemerisListener ephemerisListener = new EphemerisListener() {
        @Override
        public void onEphemerisReady(String path, String source) {
            if (StringUtils.isEmpty(path)) {
                return;
            }
            // A load runs when the path changes or the last load left navState inactive, so a
            // failed path is retried. A throwing load leaves navState unchanged, but
            // ephemerisSource has already been updated.
            if (!path.equals(ephemerisPath) || !isNavOk()) {
                try {
                    SolverConfig.ephemerisSource = source;
                    navState = AppContext.ephemeris.loadNavigation(path);
                } catch (Throwable ignored) {
                }
            }
            // The path is remembered even if the load failed.
            ephemerisPath = path;
            Logger.info("gnssalgo", " Ephemeris filePath:" + path + ", " + source + ", rtkNavOk :" + navState);
        }
    };

    public EphemerisTracker(LooperHandle scanHost) {
        host = scanHost;
    }

    /**
     * 注册星历监听
     */
    public void register() {
        if (registered) {
            return;
        }
        EphemerisManager.getInstance().addListener(ephemerisListener, host);
        registered = true;
    }

    /**
     * 反注册星历监听
     */
    public void unregister() {
        if (!registered) {
            return;
        }
        EphemerisManager.getInstance().removeListener(ephemerisListener);
        navState = stateIdle;
        registered = false;
    }

    /**
     * 判断星历是否可用
     */
    public boolean isNavOk() {
        return navState == stateActive;
    }

}
