/*
 * Drives BluetoothScanner through Robolectric's Bluetooth shadows. It covers classic discovery,
 * which collects devices reported by ACTION_FOUND broadcasts and hands them to the listener when
 * the round is stopped, and the iBeacon LE scan, which parses advertisements and averages RSSI per
 * beacon. Both tests also check how the scanner recovers when Bluetooth is switched off mid-scan,
 * and that classic discovery is refused while an iBeacon scan holds the adapter.
 */
package app.location.provider;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;
import com.amap.location.support.bean.bluetooth.AmapBluetoothIBeacon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.device.AppContext;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // The worker looper is the main looper, so any work the scanner posts runs only when the
        // test idles the main looper.
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        // Scan, connect and fine location are granted up front, so isScanReady and startScan are
        // not refused for lack of permission.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void classicDiscoveryReportsTheRoundAtStop() {
        // The headset is also placed in the bonded set, and that is why the report marks it as
        // bonded.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        BluetoothScanner scanner = new BluetoothScanner();
        BlockingQueue<List<AmapBluetooth>> reports = new LinkedBlockingQueue<>();
        // Each report is queued, so the test can read it after stopScan without racing the
        // callback.
        scanner.setListener((type, devices) -> reports.add(devices), null);
        assertTrue(scanner.isScanReady());
        assertTrue(scanner.startScan(1));

        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -57);
        // The broadcast carries the device and an RSSI of -57 as a short, the type the platform
        // uses for EXTRA_RSSI.
        app.sendBroadcast(found);
        // Idling delivers the pending broadcast to the scanner's receiver before the round is
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.stopScan(1));

        AmapBluetooth device = reports.poll().get(0);
        // The MAC "00:11:22:33:44:55" is packed into a long in hex byte order, giving
        // 0x001122334455.
        assertEquals(0x001122334455L, device.mac);
        assertEquals(-57, device.rssi);
        assertTrue(device.bonded);
        // The headset found in this round is still returned when asking for nearby devices within
        // 60000.
        assertEquals(1, scanner.getNearbyDevices(60000).size());

        // Bluetooth turned off during discovery: stopping still ends the round.
        assertTrue(scanner.startScan(1));
        shadowOf(adapter).setEnabled(false);
        // stopScan returns false with the adapter off, yet the receiver is unregistered anyway, as
        // the next check shows.
        assertFalse(scanner.stopScan(1));
        assertFalse(shadowOf(app).hasReceiverForIntent(found));
    }

    @Test
    public void iBeaconScanReportsAndAveragesOverOneSecond() throws Exception {
        // Without the BLE feature flag, startIbeaconScan would have no LE scanner to use.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothScanner scanner = new BluetoothScanner();
        BlockingQueue<List<AmapBluetooth>> reports = new LinkedBlockingQueue<>();
        assertTrue(scanner.startIbeaconScan((type, devices) -> reports.add(devices), null));
        // Classic discovery waits while the iBeacon scan runs.
        assertFalse(scanner.startScan(1));

        // Takes the callback the scanner registered with the shadow LE scanner, so results can be
        // injected straight into it.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice beacon = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        List<AmapBluetooth> report = null;
        // Sends the same result up to 50 times with a 100 ms wait each, because the first report
        // is produced off the test thread.
        for (int i = 0; i < 50 && report == null; i++) {
            callback.onScanResult(1, iBeacon(beacon, -60));
            report = reports.poll(100, TimeUnit.MILLISECONDS);
        }
        // The expected UUID, major, minor and TX power are the fields carried in the fixed
        // advertisement built by iBeacon.
        AmapBluetoothIBeacon first = (AmapBluetoothIBeacon) report.get(0);
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", first.uuid);
        assertEquals(258, first.major);
        assertEquals(772, first.minor);
        assertEquals(-59, first.txPower);

        // Samples of one beacon seen within the last second are averaged.
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        callback.onScanResult(1, iBeacon(second, -60));
        callback.onScanResult(1, iBeacon(second, -70));
        int rssi = 0;
        // Polls for up to about five seconds until the averaged RSSI for the second beacon
        // appears.
        for (int i = 0; i < 50 && rssi != -65; i++) {
            Thread.sleep(100);
            rssi = scanner.getIbeaconResults(1000).stream().filter(b -> b.mac == 0xAABBCCDDEE02L)
                    .mapToInt(b -> b.rssi).findFirst().orElse(0);
        }
        // The two samples of -60 and -70 average to (-60 + -70) / 2 = -65.
        assertEquals(-65, rssi);
        assertTrue(scanner.stopIbeaconScan(null));

        // Bluetooth turned off during the scan: stopping it still lets classic discovery start.
        assertTrue(scanner.startIbeaconScan((type, devices) -> reports.add(devices), null));
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, stopping returns false but still releases the scan, so classic
        // discovery can start again once Bluetooth is back on.
        assertFalse(scanner.stopIbeaconScan(null));
        shadowOf(adapter).setEnabled(true);
        assertTrue(scanner.startScan(1));
    }

    /**
     * Wraps a fixed iBeacon advertisement for any device and RSSI, timestamped with the current
     * elapsed-realtime clock.
     */
    private static ScanResult iBeacon(BluetoothDevice device, int rssi) {
        byte[] advertisement = {
                0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15,
                (byte) 0xe2, (byte) 0xc5, 0x6d, (byte) 0xb5, (byte) 0xdf, (byte) 0xfb, 0x48, (byte) 0xd2,
                (byte) 0xb0, 0x60, (byte) 0xd0, (byte) 0xf5, (byte) 0xa7, 0x10, (byte) 0x96, (byte) 0xe0,
                0x01, 0x02, 0x03, 0x04, (byte) 0xc5};
        return new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
    }
}
