/*
 * Merges many LocationCallback requests into one platform request: GPS updates when provider is
 * "gps", passive updates otherwise. updateRegistration takes the smallest minTime and minDistance
 * and the OR of needFix across forwarders. It re-registers requestListener when these change, when
 * nothing is registered, or when fixEnabled is set, and it removes the request when no listeners
 * remain. requestListener broadcasts engine events to the forwarders, one LocationDispatcher per
 * callback, using codes 1 for location, 2 for status, 3 for enabled and 4 for disabled. For "gps"
 * only, config can add GnssModeWatcher, which restarts the engine after the provider is switched
 * back on, and GnssRetryHandler, which restarts it when fixes stop.
 */
package location.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;

import handler.LooperHandle;
import app.dispatch.BaseForwarder;
import app.dispatch.BaseManager;
import callback.LocationCallback;
import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.StatusCallback;
import app.log.Logger;
import app.scene.DataReporter;
import app.scene.SceneCallback;
import system.SystemStateCallback;
import app.stats.StatsReporter;

/**
 * GPS 引擎请求管理
 */
public class GnssLocationManager extends BaseManager {
    /**
     * The constructor prefixes this with the provider, so "gps" gives "gpslocmgr".
     */
    public String tag = "locmgr";
    /**
     * MAX marks that no request is active, so the first merge always differs and triggers
     * registration.
     */
    public long minTimeMs = Long.MAX_VALUE;
    public double minDistance = Double.MAX_VALUE;
    public StringBuffer logBuffer = new StringBuffer();
    public GnssModeWatcher gnssResetMonitor;
    public GnssRetryHandler lostRetryHandler;
    public String provider;
    /**
     * Location availability sampled at the last successful registration. While it is true, each
     * updateRegistration call re-registers even when the merged values are unchanged.
     */
    public boolean fixEnabled;

    public GnssLocationManager(String provider) {
        this.provider = provider;
        tag = provider + tag;
        if ("gps".equals(this.provider)) {
            try {
                // "gnssReset" enables the mode watcher, and a positive "gllt" value becomes the
                // retry interval in ms. If the config read throws, the error is logged and the
                // remaining helpers stay null.
                if (ConfigProvider.ConfigStore.getInstance().getBoolean("gnssReset", false)) {
                    gnssResetMonitor = new GnssModeWatcher();
                }
                long retryInNoFix = ConfigProvider.ConfigStore.getInstance().getLong("gllt", 0);
                if (retryInNoFix > 0) {
                    lostRetryHandler = new GnssRetryHandler(retryInNoFix);
                }
            } catch (Exception e) {
                Logger.exception(e);
            }
        }
    }

    @Override
    public BaseForwarder createForwarder(Object o, LooperHandle scanHost) {
        return buildRequest((LocationCallback) o, scanHost);
    }

    /**
     * 更新底层策略
     */
    @Override
    public synchronized void updateRegistration() {
        logRequestInfo();
        long time = Long.MAX_VALUE;
        double distance = Double.MAX_VALUE;
        // With nothing registered this starts true, so any listener causes a request.
        boolean shouldFixUpdate = !registered;
        boolean needFix = false;
        int size = getListenerCount();
        if (size > 0) {
            // For example, (1000 ms, 5 m, needFix false) and (2000 ms, 0 m, needFix true) merge to
            // 1000 ms, 0 m, needFix true.
            for (BaseForwarder<?> forwarder : forwarders) {
                LocationCallback mergeCompatCallback = (LocationCallback) forwarder.callback;
                time = Math.min(time, mergeCompatCallback.getMinTime());
                distance = Math.min(distance, mergeCompatCallback.getMinDistance());
                needFix |= mergeCompatCallback.isNeedFix();
            }
            if (minTimeMs == time && minDistance == distance) {
                if (!shouldFixUpdate) {
                    shouldFixUpdate = !registered || fixEnabled;
                }
            } else {
                minTimeMs = time;
                minDistance = distance;
                shouldFixUpdate = true;
            }
            // The merged settings are pushed to requestListener on every call, even when no
            // re-registration follows.
            requestListener.setNeedFix(needFix);
            requestListener.setMinDistance(minDistance);
            requestListener.setMinTime(minTimeMs);
            if (shouldFixUpdate) {
                // The running request is removed first, so the engine holds a single registration
                // for requestListener.
                if (registered) {
                    removeListener();
                }
                if ("gps".equals(provider)) {
                    registered = AppContext.services.getGnss().requestGpsUpdates(requestListener, AppContext.workerLooper);
                } else {
                    registered = AppContext.services.getGnss().requestPassiveUpdates(requestListener, AppContext.workerLooper);
                }
                if (gnssResetMonitor != null && registered) {
                    gnssResetMonitor.register();
                }
                if (lostRetryHandler != null && registered) {
                    // The no-fix timer counts from this request rather than from an older fix.
                    lostRetryHandler.lastCheckTime = AppContext.timer.currentMillis();
                    DataReporter.register(lostRetryHandler);
                }
                if (!registered) {
                    // Failure resets the merged values to MAX, so the next call sees a change and
                    // tries again; the helpers of a request that was running are let go.
                    minTimeMs = Long.MAX_VALUE;
                    minDistance = Double.MAX_VALUE;
                    if (gnssResetMonitor != null) {
                        gnssResetMonitor.unregister();
                    }
                    if (lostRetryHandler != null) {
                        DataReporter.unregister(lostRetryHandler);
                    }
                } else {
                    fixEnabled = AppContext.systemState.getStateMonitor().isLocationAvailable();
                }
            }
        } else if (getListenerCount() == 0 && registered) {
            registered = false;
            minTimeMs = Long.MAX_VALUE;
            minDistance = Double.MAX_VALUE;
            removeListener();
            if (gnssResetMonitor != null) {
                gnssResetMonitor.unregister();
            }
            if (lostRetryHandler != null) {
                DataReporter.unregister(lostRetryHandler);
            }
        }
        // Called at the end of every update, whether or not anything changed.
        AppContext.services.getGnss().applyCompatCallbacks();
    }

    /**
     * A location callback joins the merged request. A status callback is served by the provider
     * that holds the request, until it unregisters.
     */
    public void registerListener(LocationCallback callback, LooperHandle scanHost) {
        addListener(callback, scanHost);
    }

    /**
     * Status callbacks bypass the forwarders and the merged request entirely.
     */
    public void registerListener(StatusCallback callback, LooperHandle scanHost) {
        AppContext.services.getGnss().registerStatusCallback(callback, scanHost);
    }

    /**
     * Anything that is not a StatusCallback is removed as a forwarder's callback.
     */
    public void unregisterListener(Object callback) {
        if (callback instanceof StatusCallback) {
            AppContext.services.getGnss().unregisterStatusCallback((StatusCallback) callback);
        } else {
            removeListener(callback);
        }
    }

    /**
     * 创建本地 GPS 请求句柄
     */
    public BaseForwarder<LocationCallback> buildRequest(LocationCallback baseCallback, LooperHandle scanHost) {
        return new LocationDispatcher(baseCallback, scanHost);
    }

    /**
     * 底层引擎是否启动
     */
    public boolean isStarted() {
        return registered;
    }

    /**
     * 重启底层引擎
     */
    public void restartRequest() {
        // A restart needs an active registration, the GPS provider enabled, and this manager
        // serving "gps".
        if (!registered || !AppContext.systemState.getLocationStatus().isGpsProviderEnabled()
                || !"gps".equals(provider)) {
            return;
        }
        AppContext.services.getGnss().restartUpdates();
    }

    /**
     * 移除底层引擎回调
     */
    public final void removeListener() {
        if ("gps".equals(provider)) {
            AppContext.services.getGnss().removeGpsUpdates(requestListener);
        } else {
            AppContext.services.getGnss().unregisterPassiveUpdates(requestListener);
        }
    }

    /**
     * 输出请求信息
     */
    public final void logRequestInfo() {
        try {
            // The shared buffer is cleared each time because the method appends to it.
            logBuffer.setLength(0);
            logBuffer.append(provider + " req info ").append(minTimeMs).append(",").append(minDistance).append(",")
                    .append(registered).append(",").append(getListenerCount()).append("[");
            for (BaseForwarder<?> forwarder : forwarders) {
                LocationCallback mergeCompatCallback = (LocationCallback) forwarder.callback;
                // Forwarders without a callback are left out of the log.
                if (mergeCompatCallback == null) {
                    continue;
                }
                logBuffer.append(mergeCompatCallback.getTag()).append(",")
                        .append(mergeCompatCallback.toString()).append(",")
                        .append(mergeCompatCallback.getMinTime()).append(",")
                        .append(mergeCompatCallback.getMinDistance()).append(",")
                        .append(mergeCompatCallback.isNeedFix()).append("*");
            }
            logBuffer.append("]");
            Logger.info(tag, logBuffer.toString());
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    /**
     * GNSS 引擎重启处理
     */
    public class GnssRetryHandler implements SceneCallback {
        public long retryIntervalMs;
        public long lastRetryTime = 0L;
        public long lastCheckTime = 0L;

        public GnssRetryHandler(long retryIntervalMs) {
            this.retryIntervalMs = retryIntervalMs;
        }

        @Override
        public long getPriority() {
            return 1;
        }

        @Override
        public void onSceneChanged(int msgId) {
            switch (msgId) {
                case 1: {
                    // Restart checks run only while DataReporter is active.
                    if (!DataReporter.isActive()) {
                        break;
                    }
                    // lastCheckTime moves on the request and on each fix, lastRetryTime on each
                    // restart. If retryIntervalMs is 5000, a message 6000 ms after the last fix
                    // restarts, and later messages restart again each 5000 ms until a fix arrives.
                    if (AppContext.timer.currentMillis() - Math.max(lastCheckTime, lastRetryTime) >= retryIntervalMs) {
                        restartRequest();
                        StatsReporter.report(100769);
                        lastRetryTime = AppContext.timer.currentMillis();
                        Logger.info(tag, "gnss lose retryStart");
                    }
                    break;
                }
            }
        }

        /**
         * 检测 GNSS 引擎重启状态
         */
        public void checkRetry() {
            lastCheckTime = AppContext.timer.currentMillis();
            // Reports 100770 when a fix arrives within 2000 ms of a restart. For example, a
            // restart at 10000 followed by a fix at 11500 reports, and a fix at 12500 does not.
            if (lastCheckTime - lastRetryTime < 2000l) {
                StatsReporter.report(100770);
            }
        }
    }

    /**
     * GNSS 引擎状态变化监听
     */
    public class GnssModeWatcher implements SystemStateCallback {
        /**
         * Set when the GPS provider is seen disabled, either at registration or by an event. Only
         * unregister clears it, so each later qualifying event while the provider is enabled
         * restarts the request.
         */
        public boolean modeChanged = false;
        public boolean registered;

        @Override
        public long getFlags() {
            return 1;
        }

        @Override
        public void onEvent(long modeType, JSONObject jsonObject) {
            // Only modeType 1 events are handled, and only while the outer manager holds a
            // registration.
            if (modeType != 1L) {
                return;
            }
            if (!GnssLocationManager.this.registered) {
                return;
            }
            if (!AppContext.systemState.getLocationStatus().isGpsProviderEnabled()) {
                modeChanged = true;
                return;
            }
            if (!modeChanged) {
                return;
            }
            restartRequest();
            Logger.info(tag, "location mode change request: " + "gps".equals(provider));
        }

        public void register() {
            if (registered) {
                return;
            }
            // Starting with the provider off counts as a change, so switching it on later restarts
            // the request.
            modeChanged = !AppContext.systemState.getLocationStatus().isGpsProviderEnabled();
            AppContext.systemState.getStateMonitor().startListening(this, AppContext.workerLooper);
            registered = true;
        }

        public void unregister() {
            if (!registered) {
                return;
            }
            modeChanged = false;
            AppContext.systemState.getStateMonitor().stopListening(this);
            registered = false;
        }
    }

    /**
     * Engine-facing callback that fans every event out to all forwarders. A location also updates
     * the retry handler's check time.
     */
    public LocationCallback requestListener = new LocationCallback("GnssLocationManager") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            broadcast(1, 0, 0, location);
            GnssRetryHandler handler = lostRetryHandler;
            if (handler != null) {
                handler.checkRetry();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            broadcast(3, 0, 0, provider);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            broadcast(2, status, 0, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            broadcast(4, 0, 0, provider);
        }
    };
}
