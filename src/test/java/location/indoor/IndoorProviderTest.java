/*
 * Runs the SDK end to end in scene 3 with a fence file served locally and a local network-location
 * server. It checks that the Wi-Fi, fusion and Bluetooth locators each deliver indoor fixes. The
 * fence line places the device in B000A7BD6C, and its entries 3, 5 and 6 set each locator's
 * interval. Fixes reach the fixes list through the main callback, and indoor and await pick them
 * out by provider and loc_code while moving the main looper on. Wi-Fi and fusion fixes are checked
 * first, then iBeacon scans are fed until the Bluetooth locator answers.
 */
package location.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.sdk.api.AutoNaviLocationParam;
import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location2.LocationConnectListener;
import app.location2.LocationServiceImpl;
import callback.LocationCallback;
import fileserver.FenceFileServer;
import location.server.NetworkLocationServer;

/**
 * The indoor locators as the host gets them: init, scene 3 (GNSS, network and indoor), the fence
 * and network-location servers replaced, the place's Wi-Fi and iBeacons fed to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class IndoorProviderTest {
    /**
     * Copy-on-write so the test thread can iterate while the callback appends.
     */
    final List<AmapLocation> fixes = new CopyOnWriteArrayList<>();
    NetworkLocationServer server;
    FenceFileServer files;
    LocationServiceImpl sdk;

    /** An iBeacon advertisement of the place's beacon with the given minor, as received now. */
    static ScanResult beacon(BluetoothAdapter adapter, int minor) {
        // The 30 bytes are filled exactly: 9 header bytes, the 16-byte UUID, two 2-byte fields and
        // one byte.
        ByteBuffer ad = ByteBuffer.allocate(30);
        ad.put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15});
        UUID uuid = UUID.fromString("fda50693-a4e2-4fb1-afcf-c6eb07647825");
        ad.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        ad.putShort((short) 10001).putShort((short) minor).put((byte) -59);
        // The address ends in the minor, so minors 1 and 2 appear as two devices; RSSI -60 and the
        // current elapsed time make the result current.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:0" + minor),
                ScanRecord.parseFromBytes(ad.array()), -60, SystemClock.elapsedRealtimeNanos());
    }

    /** The indoor fixes of the locator with this loc_code so far. */
    List<AmapLocation> indoor(int locCode) {
        List<AmapLocation> found = new ArrayList<>();
        for (AmapLocation fix : fixes) {
            // A fix without loc_code reads as 0 and so matches none of locators 3, 5 and 6.
            if ("indoor".equals(fix.getProvider()) && fix.getOptAttrInt("loc_code", 0) == locCode) {
                found.add(fix);
            }
        }
        return found;
    }

    /** Waits, moving the clock, until count indoor fixes with the locator's loc_code came. */
    List<AmapLocation> await(int locCode, int count, Runnable feed) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time with feeding between them. The count is checked
        // before feeding, so fixes already present return at once.
        for (int i = 0; i < 300; i++) {
            if (indoor(locCode).size() >= count) {
                return indoor(locCode);
            }
            feed.run();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // On timeout, the message lists each fix's provider, loc_code, sub-type and HD Bluetooth
        // flag, to show what came instead.
        StringBuilder seen = new StringBuilder();
        for (AmapLocation fix : fixes) {
            seen.append(fix.getProvider()).append(fix.getOptAttrInt("loc_code", 0)).append(fix.getSubType()).append(fix instanceof com.amap.location.support.bean.location.AmapLocationNetwork ? ((com.amap.location.support.bean.location.AmapLocationNetwork) fix).isHDBluetoothLocation() : "").append(' ');
        }
        throw new AssertionError("no fix of locator " + locCode + " in " + seen);
    }

    @After
    public void tearDown() {
        server.stop();
        files.stop();
        // Null-checked so a test that fails before the work thread exists can still tear down.
        if (sdk.workThread != null) {
            sdk.workThread.quitSafely();
        }
    }

    @Test
    public void inAnIndoorPlaceTheWifiFusionAndBluetoothLocatorsGiveIndoorFixes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.enable();
        File root = new File(app.getCacheDir(), "fences");
        new File(root, "specific").mkdirs();
        // The fence spans 39.90..39.92 by 116.39..116.41 and holds the Bluetooth fix checked
        // below. Each ';' entry starts with a locator number and carries that locator's interval
        // in ms as its third value.
        Files.write(new File(root, "specific/other").toPath(),
                "1,B000A7BD6C,39.90,39.92,116.39,116.41,3:2:1000:0;5:1:3000:0;6:1:1000:0\n".getBytes(StandardCharsets.UTF_8));
        files = new FenceFileServer(root);
        server = new NetworkLocationServer();
        // The cloud settings stored before init, as a previous run left them.
        AppContext.setAppContext(app);
        // Stored before init so the SDK starts under them. The locator value lists 3, 5 and 6, and
        // the gateway pair maps the domain to the local server's address.
        ConfigProvider.getInstance().update(new JSONObject()
                .put("gateway", new JSONObject().put("enable", true).put("domainpxy", true)
                        .put("domainpairs", "aps.example_" + server.start()))
                .put("specific", new JSONObject().put("enable", true).put("url", files.url() + "/specific/")
                        .put("locator", "_3_5_6_"))
                // Timeouts that a loaded test machine meets.
                .put("indoorconfig", new JSONObject().put("bl_navi_ter", 5000).put("bl_unna_ter", 5000)
                        .put("wi_req_ter", 5000)));
        android.net.wifi.ScanResult scan = new android.net.wifi.ScanResult();
        scan.BSSID = "00:00:00:00:03:e9";
        scan.level = -50;
        // ScanResult.timestamp is in microseconds since boot, hence elapsedRealtime times 1000, so
        // the scan counts as just taken.
        scan.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(scan));

        CountDownLatch connected = new CountDownLatch(1);
        // Cleared so getInstance builds a new service under these settings.
        LocationServiceImpl.instance = null;
        sdk = LocationServiceImpl.getInstance();
        sdk.init(app, new AutoNaviLocationParam(), new LocationConnectListener() {
            @Override public void onConnected() { connected.countDown(); }
            @Override public void onDataReport(String type, long start, long end, byte[] data) { }
        });
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        sdk.requestLocationUpdates(3, 1000, 0, false, new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) { fixes.add(location); }
            @Override public void onStatusChanged(String provider, int status) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        });

        // The place's row says indoor (sub-type 3): the Wi-Fi and fusion locators take the fix.
        for (int locCode : new int[]{5, 6}) {
            AmapLocation fix = await(locCode, 1, () -> { }).get(0);
            // Both indoor locators give sub-type -9 here, and the POI id comes from the fence
            // line.
            assertEquals(-9, fix.getSubType());
            assertEquals("B000A7BD6C", fix.getPoiid());
        }
        // Each at its fence entry's interval: 3000 ms for the Wi-Fi locator, 1000 ms for fusion.
        List<AmapLocation> wifi = await(5, 2, () -> { });
        long gap = wifi.get(1).getLocationTickTime() - wifi.get(0).getLocationTickTime();
        // Tick times are compared in nanoseconds, so 3000000000 is the 3000 ms interval of entry
        // 5.
        assertTrue(String.valueOf(gap), gap >= 3000000000L);
        // At its 1000 ms interval, fusion has made at least three fixes by the time Wi-Fi has made
        // two.
        assertTrue(indoor(6).size() >= 3);

        // Known iBeacons seen: the Bluetooth locator gives an HD Bluetooth fix.
        AmapLocation blue = await(3, 1, () -> {
            // The system hands each advertisement to the scans the SDK runs.
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, 1));
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, 2));
            }
        }).get(0);
        // The Bluetooth locator's fix has sub-type -8, and its latitude is pinned within 0.0001 of
        // 39.9087, inside the fence.
        assertEquals(-8, blue.getSubType());
        assertEquals(39.9087, blue.getLatitude(), 0.0001);
    }
}
