package app.wifi;

import com.amap.location.support.bean.wifi.AmapDhcpInfo;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

import handler.LooperHandle;

/**
 * The system Wi-Fi provider: scans, scan results, connection and DHCP info.
 */
public interface WifiInfoProvider {
    String getExtraInfo();

    List<AmapWifi> getScanResults();

    boolean unregisterScanListener(WifiListener listener);

    boolean registerScanListener(WifiListener listener, LooperHandle config);

    boolean startScan();

    AmapDhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    AmapWifi getConnectionInfo();

    int getWifiStandard();

    boolean isScanAlwaysAvailable();

    boolean enableScanAlwaysAvailable();
}
