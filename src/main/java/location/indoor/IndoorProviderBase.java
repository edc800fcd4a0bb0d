/*
 * Shared base for the indoor providers. Once start adds locationSink to the core scheduler, it
 * receives network results, drops filtered ones and passes the rest to handleNetworkLocation.
 * There the subclass's isIndoorLocation decides whether to accept and tags the result. An accepted
 * result is copied to an AmapLocation with provider "indoor" and GCJ coordinates, then delivered.
 * A scene listener registered alongside the sink calls updateInterval on event 4 so subclasses can
 * retune the sink's timeout, and stop removes both registrations.
 */
package location.indoor;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.json.JSONObject;

import app.config.ConfigProvider;
import core.LocationCore;
import geo.offset.CoordinateOffset;
import listener.ListenerWrapper;
import app.log.Logger;
import provider.LocationProvider;
import app.scene.DataReporter;
import app.scene.SceneCallback;
import app.stats.StatsReporter;
import wifi.WifiConfig;

public abstract class IndoorProviderBase extends LocationProvider {
    public String providerName = "amap_indoor";
    public final int naviTimeout;
    public final int unnaTimeout;
    public final int wifiRequestTimeout;
    public final int wifiScanTimeout;
    public final String wifiSortMode;

    /**
     * Reads the timeouts and the WiFi sort mode from the indoorconfig JSON, using the shown
     * defaults when a key or the whole object is absent. Subclass constructors run after this one,
     * so they already see these values. WifiConfig.windowSize is static, so every construction
     * overwrites it for all users.
     */
    public IndoorProviderBase() {
        JSONObject indoorConfig = ConfigProvider.ConfigStore.getInstance()
                .getJson("indoorconfig", new JSONObject());
        // 设置室内蓝牙定位超时
        naviTimeout = indoorConfig.optInt("bl_navi_ter", 400);
        unnaTimeout = indoorConfig.optInt("bl_unna_ter", 800);
        // 设置室内WiFi定位扫描超时
        wifiScanTimeout = indoorConfig.optInt("wi_scan_ter", 1000);
        // 设置室内WiFi定位请求超时
        wifiRequestTimeout = indoorConfig.optInt("wi_req_ter", 1000);
        // 设置室内WiFi排序方法
        wifiSortMode  = indoorConfig.optString("wifi_sort_str", "rssi");
        // 设置室内WiFi排序窗口大小
        WifiConfig.windowSize = indoorConfig.optInt("wifi_window", 5);
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isRunning() {
        return isReady();
    }

    public SceneCallback stateListener = new SceneCallback() {
        @Override
        public long getPriority() {
            return 4;
        }

        @Override
        public void onSceneChanged(int event) {
            // Only scene event 4 makes the subclass recompute its timeout; every other event is
            // ignored.
            switch (event) {
                case 4:
                    updateInterval();
                    break;
                default:
                    break;
            }
        }
    };

    public ListenerWrapper locationSink = new ListenerWrapper(1024) {
        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps amapFps) {
            // Results that the sink's filter rejects are counted under 102141 and dropped before
            // any indoor test.
            if (isFiltered(location)) {
                StatsReporter.report(102141);
                return;
            }
            handleNetworkLocation(location);
        }
    };

    @Override
    public void start() {
        Logger.info(providerName, "req amap indoor");
        // start and stop work as a pair: start registers both the scene listener and the sink, and
        // stop removes both.
        DataReporter.register(stateListener);
        LocationCore.scheduler.add(locationSink, false, LocationCore.handler);
    }

    @Override
    public void stop() {
        Logger.info(providerName, "remove amap indoor");
        DataReporter.unregister(stateListener);
        LocationCore.scheduler.remove(locationSink);
    }

    /* 场景事件触发时更新超时并重新注册 */
    public abstract void updateInterval();

    public abstract boolean isIndoorLocation(AmapLocationNetwork location);

    /** The fence entry's interval is the one the sink asks the scheduler for. */
    @Override
    public void setInterval(long interval) {
        super.setInterval(interval);
        locationSink.setInterval((int) interval);
    }

    public void handleNetworkLocation(AmapLocationNetwork location) {
        // Results the subclass rejects are counted under 102141, the same as filtered ones, and
        // nothing is delivered.
        if (isIndoorLocation(location)) {
            final AmapLocation loc = new AmapLocation(location);
            loc.setProvider("indoor");
            // transformOffset takes longitude first and returns longitude at index 0 and latitude at index
            // 1.
            final double[] gcjLatLon = CoordinateOffset.transformOffset(loc.getLongitude(), loc.getLatitude());
            // The delivered fix keeps its original coordinates and carries the GCJ pair as extra
            // attributes, with hasgcj marking that they are present.
            loc.putOptAttr("hasgcj", Boolean.TRUE);
            loc.putOptAttr("gcjlat", Double.valueOf(gcjLatLon[1]));
            loc.putOptAttr("gcjlng", Double.valueOf(gcjLatLon[0]));
            deliver(loc);
            StatsReporter.report(100207);
            StatsReporter.report(102140);
        } else {
            StatsReporter.report(102141);
        }
    }

    @Override
    public void release() {
    }
}
