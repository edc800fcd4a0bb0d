/*
 * Robolectric tests that drive the network-location path from end to end. start() launches a local
 * NetworkLocationServer, writes what its start() returns into the gateway config, and starts the
 * dispatcher on a worker looper. Each test then sets shadowed Wi-Fi scans or LTE cells and calls
 * locate(), which registers a listener and pumps the main looper until a fix arrives. The second
 * test wraps the server so it keeps each request body. It decodes the protobuf fields of those
 * bodies with entries(), so it checks what the scheduler sent rather than what came back.
 */
package location.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import listener.ListenerWrapper;
import location.server.NetworkLocationServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLocationSchedulerTest {
    /**
     * The last network fix delivered to the listener. locate() resets it to null before each wait,
     * so a fix from an earlier call cannot end the wait early.
     */
    volatile AmapLocationNetwork fix;

    /**
     * Only onNetworkLocation is overridden, so only network fixes reach the test. The same
     * instance is added and removed on every locate() call and is also reused as the cache-only
     * listener.
     */
    final ListenerWrapper listener = new ListenerWrapper(16) {
        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
            fix = location;
        }
    };

    static ScanResult scan(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.level = level;
        // ScanResult.timestamp counts microseconds since boot, so the shadow clock's milliseconds
        // are multiplied by 1000 and the scan looks fresh at the current time.
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    AmapLocationNetwork locate() throws Exception {
        fix = null;
        AppContext.locationDispatcher.addListener(listener, false, new LooperHolder(Looper.getMainLooper()));
        // Waits at most 250 rounds of 20 ms, about 5 s. Each round sleeps so the worker thread can
        // progress, then idles the main looper so callbacks posted there run. If no fix comes in
        // time, locate() returns null.
        for (int i = 0; i < 250 && fix == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removing the listener lets the next locate() add the same instance again without it
        // being registered twice.
        AppContext.locationDispatcher.removeListener(listener);
        return fix;
    }

    /** Starts the scheduler as the start-up does, asking the server replacement. */
    static Application start(NetworkLocationServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        HandlerThread worker = new HandlerThread("worker");
        worker.start();
        AppContext.workerLooper = new LooperHolder(worker.getLooper());
        AppContext.providerFactory = new ProviderFactory();
        // The config is written before the dispatcher starts, and domainpairs carries the value
        // returned by server.start(), which ties the requests to this test's server.
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_" + server.start())));
        // Started last, after the context, worker looper, provider factory and config are in
        // place.
        AppContext.locationDispatcher.start();
        return app;
    }

    @Test
    public void listenersGetTheServersFixForTheFedScanAndCells() throws Exception {
        NetworkLocationServer server = new NetworkLocationServer();
        Application app = start(server);

        WifiManager wifi = app.getSystemService(WifiManager.class);
        // With two known access points the server answers with the expected position and trace id
        // "trace-1".
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:00:00:00:03:e9", -45), scan("00:00:00:00:03:ea", -60)));
        AmapLocationNetwork byWifi = locate();
        assertEquals(39.9088, byWifi.getLatitude(), 0.0002);
        assertEquals(116.3977, byWifi.getLongitude(), 0.0002);
        assertEquals("trace-1", byWifi.getServerTraceId());

        // Clearing the scan leaves only the cell, so the next fix comes from the cell with an
        // accuracy of at least 500 m.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00")
                        .setTac(4189).setCi(200).build()).build()));
        AmapLocationNetwork byCell = locate();
        assertEquals(39.915, byCell.getLatitude(), 0.0002);
        assertTrue(byCell.getAccuracy() >= 500);
        // The network service keeps the last fix it delivered, and that is the same object the
        // listener got.
        assertEquals(byCell, AppContext.networkService.getNetworkLocation());

        // A cache-only listener gets the last fix at once.
        fix = null;
        listener.setCacheOnly(true);
        AppContext.locationDispatcher.addListener(listener, false, new LooperHolder(Looper.getMainLooper()));
        // A single idle is enough here, with no sleep loop, because no server round trip is
        // needed.
        shadowOf(Looper.getMainLooper()).idle();
        AppContext.locationDispatcher.removeListener(listener);
        listener.setCacheOnly(false);
        assertEquals(byCell, fix);

        // Nothing known around: the server's error flag makes the fix incorrect.
        shadowOf(phone).setAllCellInfo(Collections.emptyList());
        assertFalse(locate().isCorrect());
        // Stopping the server frees it before the next test starts its own.
        server.stop();
    }

    /** The fields of each entry of the request's field, as read from the body sent. */
    static List<Map<Integer, Long>> entries(byte[] request, int field) throws Exception {
        List<Map<Integer, Long>> entries = new ArrayList<>();
        CodedInputStream in = CodedInputStream.newInstance(request);
        // readTag returns 0 at the end of input. A tag is the field number shifted left by 3, or'd
        // with the wire type. For example, tag 0x12 is field 2 with wire type 2.
        for (int tag; (tag = in.readTag()) != 0; ) {
            if (tag >>> 3 != field) {
                in.skipField(tag);
                continue;
            }
            Map<Integer, Long> entry = new HashMap<>();
            // Each matching field is read as a length-delimited embedded message and parsed on its
            // own stream.
            CodedInputStream e = CodedInputStream.newInstance(in.readByteArray());
            for (int t; (t = e.readTag()) != 0; ) {
                // Only varint fields (wire type 0) are kept, keyed by field number, and all others
                // are skipped. A repeated field number keeps its last value.
                if ((t & 7) == 0) {
                    entry.put(t >>> 3, e.readInt64());
                } else {
                    e.skipField(t);
                }
            }
            entries.add(entry);
        }
        return entries;
    }

    @Test
    public void theConnectedAccessPointAndACellsAgeGoOut() throws Exception {
        // Collects each request body in order, so sent.get(0) is the first request the scheduler
        // made.
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        NetworkLocationServer server = new NetworkLocationServer() {
            @Override
            public byte[] answer(byte[] request) throws IOException {
                sent.add(request);
                // Delegating to super still returns a real answer, so the listener gets a fix and
                // locate() returns.
                return super.answer(request);
            }
        };
        Application app = start(server);
        // Moving the clock a minute on keeps the cell timestamp of now minus 30 s positive; right
        // after boot, elapsedRealtime() - 30000 would be below zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:00:00:00:03:e9", -45), scan("00:00:00:00:03:ea", -60)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected access point is the second scanned one.
        shadowOf(info).setBSSID("00:00:00:00:03:ea");
        shadowOf(wifi).setConnectionInfo(info);
        // A cell measured 30 s before the request.
        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setTimeStampNanos((SystemClock.elapsedRealtime() - 30000) * 1000000)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00")
                                .setTac(4189).setCi(100).build()).build()));
        locate();
        // There is one field-2 entry per scan, in scan order. Field 4 is 0 or absent for the first
        // entry and 1 for the connected one, which is why getOrDefault is used.
        List<Map<Integer, Long>> wifis = entries(sent.get(0), 2);
        assertEquals(0L, (long) wifis.get(0).getOrDefault(4, 0L));
        assertEquals(1L, (long) wifis.get(1).get(4));
        // Field 3 holds the cells, and inside the first cell field 3 must be the measurement age:
        // 30000 ms, within 1000.
        assertEquals(30000, entries(sent.get(0), 3).get(0).get(3), 1000);
        server.stop();
    }
}
