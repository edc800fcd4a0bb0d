/*
 * Checks that WifiProvider turns WifiManager scan results and connection data into AmapWifi
 * values, and that it pushes scan results to a registered listener only while one is registered.
 * Delivery starts from the scan-results broadcast, handled by idling the main looper, and work is
 * also posted to the shared executor. The test therefore waits on a queue and drains the executor
 * before unregistering. The query test grants no permissions and checks what each query returns
 * before and after the shadowed manager is given data.
 */
package app.location.provider;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.amap.location.support.bean.wifi.AmapWifi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.device.AppContext;
import util.ExecutorHolder;

@RunWith(RobolectricTestRunner.class)
public class WifiProviderTest {
    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        wifiManager = app.getSystemService(WifiManager.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void scanResultsArePushedToTheListener() throws Exception {
        // Both permissions are granted up front; the query test below shows reading results and
        // startScan failing without them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CHANGE_WIFI_STATE);
        ScanResult result = new ScanResult();
        result.BSSID = "00:11:22:33:44:55";
        result.level = -61;
        shadowOf(wifiManager).setScanResults(Collections.singletonList(result));
        WifiProvider provider = new WifiProvider();
        BlockingQueue<List<AmapWifi>> received = new LinkedBlockingQueue<>();
        // The listener receives each converted list and ignores its second argument; the
        // registration's second argument is null.
        assertTrue(provider.registerScanListener((list, updated) -> received.add(list), null));
        assertTrue(provider.startScan());

        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<AmapWifi> wifis = received.poll(5, TimeUnit.SECONDS);
        // The BSSID text becomes a long holding its six bytes in order, so 00:11:22:33:44:55 reads
        // as 0x001122334455, and the scan level passes through unchanged as rssi.
        assertEquals(0x001122334455L, wifis.get(0).mac);
        assertEquals(-61, wifis.get(0).rssi);
        // the scan's work on the executor ends before the listener goes
        CountDownLatch executorDone = new CountDownLatch(1);
        ExecutorHolder.getExecutor().execute(executorDone::countDown);
        executorDone.await(5, TimeUnit.SECONDS);

        // Unregistering with null removes the listener that was registered with null above; after
        // that a new broadcast adds nothing to the queue within 200 ms.
        provider.unregisterScanListener(null);
        received.clear();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void queriesAnswerFromWifiManager() {
        WifiProvider provider = new WifiProvider();
        // Without fine location no results are read, and without CHANGE_WIFI_STATE no scan starts.
        assertTrue(provider.getScanResults().isEmpty());
        assertFalse(provider.startScan());
        // null comes back here before any connection info has been set on the shadowed manager.
        assertNull(provider.getConnectionInfo());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("0a:0b:0c:0d:0e:0f");
        shadowOf(info).setRssi(-48);
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100a8c0;
        dhcp.gateway = 0xfe00a8c0;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        wifiManager.setWifiEnabled(true);

        // Once info is set and Wi-Fi is enabled, the connected entry carries the packed BSSID, the
        // rssi and connected set to true, still with no permission granted; the DHCP fields pass
        // through unchanged.
        AmapWifi connected = provider.getConnectionInfo();
        assertEquals(0x0a0b0c0d0e0fL, connected.mac);
        assertEquals(-48, connected.rssi);
        assertTrue(connected.connected);
        assertEquals(0x0100a8c0, provider.getDhcpInfo().ipAddress);
        assertEquals(0xfe00a8c0, provider.getDhcpInfo().gateway);
        assertTrue(provider.isWifiEnabled());
    }
}
