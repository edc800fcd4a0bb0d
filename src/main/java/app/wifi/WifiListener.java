package app.wifi;

import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

/**
 * Receives Wi-Fi scan results; resultsUpdated is false for results the system had cached.
 */
public interface WifiListener {
    void onScanResults(List<AmapWifi> wifiList, boolean resultsUpdated);
}
