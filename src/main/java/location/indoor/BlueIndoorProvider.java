/*
 * Supplies indoor fixes from Bluetooth alone. It sets the shared sink to high accuracy with
 * caching and a timeout that depends on the scene, and it accepts only HD Bluetooth network
 * results.
 */
package location.indoor;

import com.amap.location.support.bean.location.AmapLocationNetwork;

import core.LocationCore;
import app.scene.DataReporter;

/* 只使用蓝牙进行的室内定位 */
public class BlueIndoorProvider extends IndoorProviderBase {

    public BlueIndoorProvider() {
        this.providerName += "_blue";
        locationSink.setHighAccuracy(true);
        locationSink.setCacheEnabled(true);
        // With the config defaults the timeout is 400 while the reporter is active and 800
        // otherwise; updateInterval repeats the same choice on scene changes.
        locationSink.setTimeout(DataReporter.isActive() ? naviTimeout : unnaTimeout);
    }

    @Override
    public void updateInterval() {
        int timeout = DataReporter.isActive() ? naviTimeout : unnaTimeout;
        locationSink.setTimeout(timeout);
        LocationCore.scheduler.remove(locationSink);
        LocationCore.scheduler.add(locationSink, false, LocationCore.handler);
    }

    @Override
    public boolean isIndoorLocation(AmapLocationNetwork location) {
        // An accepted result gets subtype -8 and loc_code 3; a null location is rejected.
        if (location != null && location.isHDBluetoothLocation()) {
            location.setSubType(-8);
            location.putOptAttr("loc_code", 3);
            return true;
        }
        return false;
    }
}
