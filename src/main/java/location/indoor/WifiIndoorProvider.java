/*
 * Supplies indoor fixes from WiFi alone. Caching is off, result ordering follows the configured
 * sort mode and the timeout is the fixed WiFi request setting.
 */
package location.indoor;

import com.amap.location.support.bean.location.AmapLocationNetwork;

/* 使用基于WiFi进行的室内定位 */
public class WifiIndoorProvider extends IndoorProviderBase {
    public WifiIndoorProvider() {
        this.providerName += "_wifi";
        // Any mode other than "age", including the default "rssi", leaves age sorting off.
        locationSink.setSortByAge(wifiSortMode.equals("age"));
        locationSink.setHighAccuracy(true);
        locationSink.setCacheEnabled(false);
        locationSink.setScanTimeout(wifiScanTimeout);
        locationSink.setRequestTimeout(wifiScanTimeout);
        locationSink.setTimeout(wifiRequestTimeout);
    }

    @Override
    public void updateInterval() {

    }

    @Override
    public boolean isIndoorLocation(AmapLocationNetwork location) {
        if (location != null &&
                "-1".equals(location.getRetype()) &&
                "3".equals(location.getResubtype())) {
            location.setSubType(-9);
            location.putOptAttr("loc_code", 5);
            return true;
        }
        return false;
    }
}
