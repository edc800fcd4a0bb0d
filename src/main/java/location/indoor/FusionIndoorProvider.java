/*
 * Supplies indoor fixes from Bluetooth and WiFi together. It accepts an HD Bluetooth result or a
 * WiFi result marked by retype "-1" and resubtype "3". Its timeout is the smaller of the WiFi
 * request timeout and the scene-dependent Bluetooth timeout, and updateInterval recomputes it on
 * scene changes.
 */
package location.indoor;

import com.amap.location.support.bean.location.AmapLocationNetwork;

import core.LocationCore;
import app.scene.DataReporter;

/* 使用蓝牙和WiFi进行的室内定位 */
public class FusionIndoorProvider extends IndoorProviderBase {
    public FusionIndoorProvider() {
        this.providerName += "_fusion";
        locationSink.setHighAccuracy(true);
        locationSink.setCacheEnabled(true);
        locationSink.setScanTimeout(wifiScanTimeout);
        locationSink.setRequestTimeout(wifiScanTimeout);
        // With defaults this is min(1000, 400) = 400 while the reporter is active and min(1000,
        // 800) = 800 otherwise.
        locationSink.setTimeout(Math.min(wifiRequestTimeout, DataReporter.isActive() ? naviTimeout : unnaTimeout));
    }

    @Override
    public void updateInterval() {
        int timeout = Math.min(wifiRequestTimeout, DataReporter.isActive() ? naviTimeout : unnaTimeout);
        locationSink.setTimeout(timeout);
        LocationCore.scheduler.remove(locationSink);
        LocationCore.scheduler.add(locationSink, false, LocationCore.handler);
    }

    @Override
    public boolean isIndoorLocation(AmapLocationNetwork location) {
        // Bluetooth is tested first, so a result that matches both branches gets subtype -8 and no
        // loc_code.
        if (location != null && location.isHDBluetoothLocation()) {
            location.setSubType(-8);
            return true;
        } else if (location != null &&
                "-1".equals(location.getRetype()) &&
                "3".equals(location.getResubtype())) {
            location.setSubType(-9);
            location.putOptAttr("loc_code", 6);
            return true;
        }
        return false;
    }
}
