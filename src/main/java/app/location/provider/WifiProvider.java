/*
 * Reads Wi-Fi state through WifiManager and converts it into AmapWifi and AmapDhcpInfo beans. Scan
 * delivery is event-driven. registerScanListener stores the single listener and registers
 * scanReceiver for SCAN_RESULTS_AVAILABLE_ACTION. A scan started with startScan, or by the system,
 * later fires that broadcast. The receiver then moves to the shared executor, pulls results
 * through getScanResults, and hands non-empty lists to the listener and to ReportSink. Registering
 * before starting a scan is therefore what makes its results reach a listener.
 */
package app.location.provider;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.amap.location.support.bean.wifi.AmapDhcpInfo;
import com.amap.location.support.bean.wifi.AmapWifi;

import handler.LooperHandle;
import app.device.AppContext;
import app.log.Logger;
import app.net.ReflectionUtil;
import app.stats.StatsReporter;
import app.wifi.WifiInfoProvider;
import app.wifi.WifiListener;
import report.ReportSink;
import util.CellInfoUtil;
import util.ExecutorHolder;
import util.PermissionUtil;
import util.SystemServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps WifiManager calls and scan broadcasts onto WifiInfoProvider. Most failures are logged and
 * return false, null or 0 instead of throwing.
 */
public class WifiProvider implements WifiInfoProvider {
    private static final String TAG = "syswifiprd";

    /**
     * This one receiver instance is shared by registerScanListener and unregisterScanListener, so
     * both calls act on the same registration.
     */
    public BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // resultsUpdated is true when the intent has no extras or the flag is missing. For
            // example, extras carrying EXTRA_RESULTS_UPDATED=false yield false, and the listener
            // is told the list may be stale.
            if (intent != null
                    && WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent
                    .getAction())) {
                // 结果是否已更新,false为缓存数据
                final boolean resultsUpdated = intent.getExtras() == null
                        || intent.getExtras().getBoolean(
                        WifiManager.EXTRA_RESULTS_UPDATED, true);

                // Results are read and converted on the shared executor instead of in onReceive,
                // which runs on the main thread by default.
                ExecutorHolder.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        List<AmapWifi> wifiList = WifiProvider.this.getScanResults();
                        // Null lists from a failed read and empty lists, including the
                        // no-permission case, are dropped, so the listener only ever sees
                        // non-empty scans. The listener is copied to a local once, so a concurrent
                        // change cannot turn it null between the check and the call.
                        if (wifiList != null && wifiList.size() > 0) {
                            WifiListener scanListener = WifiProvider.this.listener;
                            if (scanListener != null) {
                                // Nothing is recorded to ReportSink when no listener is set.
                                scanListener.onScanResults(wifiList,
                                        resultsUpdated);
                                // 扫描结果上报
                                ReportSink.record(4L,
                                        wifiList, resultsUpdated);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * This is the only scan listener. registerScanListener replaces it, and the executor task
     * reads it for each broadcast, so a replacement redirects every later result.
     */
    public WifiListener listener;

    @Override
    public String getExtraInfo() {
        return null;
    }

    @Override
    public List<AmapWifi> getScanResults() {
        List<ScanResult> apList = null;
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.logMessage(TAG, "getScanResults: no loc permission", true);
            return new ArrayList<AmapWifi>();
        }
        try {
            long t0 = System.currentTimeMillis();
            WifiManager wifi = SystemServices.getWifiManager();
            apList = wifi.getScanResults();
            long t1 = System.currentTimeMillis();
            List<AmapWifi> result = CellInfoUtil.toAmapWifiList(apList);
            long t2 = System.currentTimeMillis();
            // Each call reports two counters chosen by elapsed time. For example, a 350 ms read
            // and a 40 ms conversion report 110161 and then 110164.
            StatsReporter.report(t1 - t0 > 300 ? 110161 : 110162);
            StatsReporter.report(t2 - t1 > 100 ? 110163 : 110164);
            return result;
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
            return null;
        }
    }

    /**
     * Unregisters the shared scanReceiver whatever listener is passed, and does not clear the
     * listener field. It returns true even when the platform throws, for example because the
     * receiver was not registered.
     */
    @Override
    public boolean unregisterScanListener(WifiListener listener) {
        try {
            AppContext.appContext.unregisterReceiver(scanReceiver);
        } catch (Throwable e) {
            Logger.logException(TAG, "", e);
        }
        return true;
    }

    @Override
    public boolean registerScanListener(WifiListener listener, LooperHandle config) {
        boolean result = false;

        // The listener is stored before registration, so it is replaced even when registerReceiver
        // throws and the method returns false.
        this.listener = listener;

        try {
            // 注册广播接收器
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AppContext.appContext
                        .registerReceiver(scanReceiver, new IntentFilter(
                                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), Context.RECEIVER_EXPORTED);
            }else{
                AppContext.appContext
                        .registerReceiver(scanReceiver, new IntentFilter(
                                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            }

            result = true;
        } catch (Throwable e) {
            Logger.logException(TAG, "", e);
        }
        return result;
    }

    @Override
    public boolean startScan() {
        boolean result = false;
        if (!PermissionUtil.hasPermission(Manifest.permission.CHANGE_WIFI_STATE)) {
            Logger.logMessage(TAG, "startScan: no loc permission", true);
            return false;
        }
        try {
            result = SystemServices.getWifiManager().startScan();
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }
        return result;
    }

    @Override
    public AmapDhcpInfo getDhcpInfo() {
        try {
            DhcpInfo dhcpInfo = SystemServices.getWifiManager().getDhcpInfo();
            if (dhcpInfo != null) {
                AmapDhcpInfo amapDhcpInfo = new AmapDhcpInfo();
                amapDhcpInfo.ipAddress = dhcpInfo.ipAddress;
                amapDhcpInfo.gateway = dhcpInfo.gateway;
                amapDhcpInfo.netmask = dhcpInfo.netmask;
                amapDhcpInfo.dns1 = dhcpInfo.dns1;
                amapDhcpInfo.dns2 = dhcpInfo.dns2;
                amapDhcpInfo.serverAddress = dhcpInfo.serverAddress;
                amapDhcpInfo.leaseDuration = dhcpInfo.leaseDuration;
                return amapDhcpInfo;
            }
        } catch (SecurityException e) {
            Logger.logException(TAG, "", e);
        }
        return null;
    }

    @Override
    public boolean isWifiEnabled() {
        boolean result = false;
        try {
            WifiManager wifi = SystemServices.getWifiManager();
            result = wifi.isWifiEnabled();
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }
        return result;
    }

    @Override
    public AmapWifi getConnectionInfo() {
        AmapWifi wifi = null;
        try {
            WifiManager wifiManager = SystemServices.getWifiManager();
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            wifi = CellInfoUtil.toAmapWifi(connectionInfo);
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }
        return wifi;
    }

    @Override
    public int getWifiStandard() {
        int std = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WifiManager wifiManager = SystemServices.getWifiManager();
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    std = connectionInfo.getWifiStandard();
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }

        return std;
    }

    @Override
    public boolean isScanAlwaysAvailable() {
        boolean result = false;
        try {
            WifiManager wifi = SystemServices.getWifiManager();
            result = wifi.isScanAlwaysAvailable();
        } catch (Exception e) {
            Logger.logException(TAG, "", e);
        }
        return result;
    }

    @Override
    public boolean enableScanAlwaysAvailable() {
        try {
            ContentResolver contentResolver = AppContext.appContext.getContentResolver();
            int state = (Integer) ReflectionUtil.invokeStaticMethod(
                    "android.provider.Settings$Global",
                    "getInt", new Object[]{contentResolver,
                    "wifi_scan_always_enabled"}, new Class[]{
                            ContentResolver.class, String.class});
            // Only a stored 0 leads to a write of 1, which returns putInt's result. Any non-zero
            // value returns false without writing, so false can also mean the setting was already
            // on.
            if (state == 0) {

                return (Boolean) ReflectionUtil.invokeStaticMethod(
                        "android.provider.Settings$Global",
                        "putInt",
                        new Object[]{contentResolver,
                                "wifi_scan_always_enabled", 1}, new Class[]{
                                ContentResolver.class, String.class,
                                int.class});

            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception, whether from the reflection calls or from the Integer and Boolean
            // casts, ends here and the method returns false.
            Logger.logThrowable(e);
        }
        return false;
    }
}
