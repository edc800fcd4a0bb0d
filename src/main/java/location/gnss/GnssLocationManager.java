package location.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;

import handler.ScanConfig;
import base.BaseRequest;
import base.BaseRequestManager;
import callback.LocationCallback;
import app.config.ConfigProvider;
import app.device.AppContext;
import engine.GnssEngine;
import app.log.Logger;
import scene.DataReporter;
import scene.SceneCallback;
import system.SystemStateCallback;
import app.stats.StatsReporter;

/**
 * GPS 引擎请求管理
 */
public class GnssLocationManager extends BaseRequestManager<LocationCallback> {
    public String tag = "locmgr";
    public long minTimeMs = Long.MAX_VALUE;
    public double minDistance = Double.MAX_VALUE;
    public StringBuffer logBuffer = new StringBuffer();
    public GnssModeWatcher gnssResetMonitor;
    public GnssRetryHandler lostRetryHandler;
    public String provider;
    public boolean fixEnabled;

    /**
     * Both helpers exist only for the "gps" provider and only when enabled by config. A "gllt"
     * value of 0 or less means no retry handler.
     */
    public GnssLocationManager(String provider) {
        this.provider = provider;
        tag = provider + tag;
        if ("gps".equals(this.provider)) {
            try {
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
    public BaseRequest createRequest(Object o, ScanConfig scanHost) {
        return buildRequest((LocationCallback) o, scanHost);
    }

    /**
     * 更新底层策略
     */
    @Override
    public synchronized void updateRequests() {
        logRequestInfo();
        long time = Long.MAX_VALUE;
        double distance = Double.MAX_VALUE;
        boolean shouldFixUpdate = !started;
        boolean needFix = false;
        int size = getCallbackCount();
        if (size > 0) {
            for (LocationCallback mergeCompatCallback : getCallbacks()) {
                time = Math.min(time, mergeCompatCallback.getMinTime());
                distance = Math.min(distance, mergeCompatCallback.getMinDistance());
                needFix |= mergeCompatCallback.isNeedFix();
            }
            if (minTimeMs == time && minDistance == distance) {
                if (!shouldFixUpdate) {
                    // This branch only runs while started, so it reduces to fixEnabled: with
                    // unchanged values, a fix-enabled engine is still requested again.
                    shouldFixUpdate = !started || fixEnabled;
                }
            } else {
                minTimeMs = time;
                minDistance = distance;
                shouldFixUpdate = true;
            }
            requestListener.setNeedFix(needFix);
            requestListener.setMinDistance(minDistance);
            requestListener.setMinTime(minTimeMs);
            if (shouldFixUpdate) {
                if (started) {
                    // The old registration is dropped before requesting with the new values.
                    removeListener();
                }
                if ("gps".equals(provider)) {
                    started = GnssEngine.getInstance().requestGpsUpdates(requestListener, AppContext.workerLooper);
                } else {
                    started = GnssEngine.getInstance().requestProviderUpdates(requestListener, AppContext.workerLooper);
                }
                if (gnssResetMonitor != null && started) {
                    gnssResetMonitor.register();
                }
                if (lostRetryHandler != null && started) {
                    DataReporter.register(lostRetryHandler);
                }
                if (!started) {
                    // Failure resets the merged values to MAX, so the next call sees a change and
                    // tries again.
                    minTimeMs = Long.MAX_VALUE;
                    minDistance = Double.MAX_VALUE;
                } else {
                    fixEnabled = AppContext.systemState.getStateMonitor().isFixEnabled();
                }
            }
        } else if (getCallbackCount() == 0 && started) {
            started = false;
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
        // Applied on every call, even when nothing changed.
        GnssEngine.getInstance().applyChanges();
    }

    /**
     * 创建本地 GPS 请求句柄
     */
    public BaseRequest<LocationCallback> buildRequest(LocationCallback baseCallback, ScanConfig scanHost) {
        return new LocationDispatcher(baseCallback, scanHost);
    }

    /**
     * 底层引擎是否启动
     */
    public boolean isStarted() {
        return started;
    }

    /**
     * 重启底层引擎
     */
    public void restartRequest() {
        // Only a started "gps" provider with GPS enabled is restarted.
        if (!started || !AppContext.systemState.getLocationStatus().isGpsProviderEnabled()
                || !"gps".equals(provider)) {
            return;
        }
        GnssEngine.getInstance().restartGps();
    }

    /**
     * 移除底层引擎回调
     */
    public final void removeListener() {
        if ("gps".equals(provider)) {
            GnssEngine.getInstance().removeGpsUpdates(requestListener);
        } else {
            GnssEngine.getInstance().removeProviderUpdates(requestListener);
        }
    }

    /**
     * 输出请求信息
     */
    public final void logRequestInfo() {
        try {
            // The shared buffer is cleared on each call; null callbacks are skipped.
            logBuffer.setLength(0);
            logBuffer.append(provider + " req info ").append(minTimeMs).append(",").append(minDistance).append(",")
                    .append(started).append(",").append(getCallbackCount()).append("[");
            for (LocationCallback mergeCompatCallback : getCallbacks()) {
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
        public long getSourceType() {
            return 1;
        }

        @Override
        public void onEvent(int msgId) {
            switch (msgId) {
                case 1: {
                    if (!DataReporter.isSceneActive()) {
                        break;
                    }
                    // lastCheckTime moves on each fix, so this is the time since the last fix. If
                    // retryIntervalMs is 5000, a message 6000 ms after the last fix restarts, and
                    // each later message restarts again until a fix arrives.
                    if (AppContext.timer.currentMillis() - lastCheckTime >= retryIntervalMs) {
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
            // A fix within 2000 ms of the last restart is counted with 100770.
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
         * Set when GPS is disabled while started. A later mode-1 event with GPS enabled then
         * restarts. It stays true after a restart and is cleared only by unregister.
         */
        public boolean modeChanged = false;
        public boolean registered;

        @Override
        public long getFlags() {
            return 1;
        }

        @Override
        public void onEvent(long modeType, JSONObject jsonObject) {
            if (modeType != 1L) {
                return;
            }
            if (!started) {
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
            // Registering while GPS is disabled counts as a pending change.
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
     * Engine events are posted as messages 1–4, matching LocationDispatcher cases. Each fix also
     * feeds the retry handler.
     */
    public LocationCallback requestListener = new LocationCallback("GnssLocationManager") {
        @Override
        public void onLocationChanged(AmapLocation location) {
            sendMessage(1, location);
            GnssRetryHandler handler = lostRetryHandler;
            if (handler != null) {
                handler.checkRetry();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            sendMessage(3, provider);
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            sendMessageArgs(2, status, 0, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            sendMessage(4, provider);
        }
    };
}
