package location.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import listener.ListenerWrapper;
import location.server.NetworkLocationServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLocationSchedulerTest {
    volatile AmapLocationNetwork fix;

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
        result.timestamp = SystemClock.elapsedRealtime() * 1000;
        return result;
    }

    AmapLocationNetwork locate() throws Exception {
        fix = null;
        AppContext.locationDispatcher.addListener(listener, false, new LooperHolder(Looper.getMainLooper()));
        for (int i = 0; i < 250 && fix == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppContext.locationDispatcher.removeListener(listener);
        return fix;
    }

    @Test
    public void listenersGetTheServersFixForTheFedScanAndCells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        HandlerThread worker = new HandlerThread("worker");
        worker.start();
        AppContext.workerLooper = new LooperHolder(worker.getLooper());
        AppContext.providerFactory = new ProviderFactory();
        NetworkLocationServer server = new NetworkLocationServer();
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_" + server.start())));
        AppContext.locationDispatcher.start();

        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("00:00:00:00:03:e9", -45), scan("00:00:00:00:03:ea", -60)));
        AmapLocationNetwork byWifi = locate();
        assertEquals(39.9088, byWifi.getLatitude(), 0.0002);
        assertEquals(116.3977, byWifi.getLongitude(), 0.0002);

        shadowOf(wifi).setScanResults(Collections.emptyList());
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("00")
                        .setTac(4189).setCi(200).build()).build()));
        AmapLocationNetwork byCell = locate();
        assertEquals(39.915, byCell.getLatitude(), 0.0002);
        assertTrue(byCell.getAccuracy() >= 500);
        assertEquals(byCell, AppContext.networkService.getNetworkLocation());

        // A cache-only listener gets the last fix at once.
        fix = null;
        listener.setCacheOnly(true);
        AppContext.locationDispatcher.addListener(listener, false, new LooperHolder(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        AppContext.locationDispatcher.removeListener(listener);
        listener.setCacheOnly(false);
        assertEquals(byCell, fix);

        // Nothing known around: the server's error flag makes the fix incorrect.
        shadowOf(phone).setAllCellInfo(Collections.emptyList());
        assertFalse(locate().isCorrect());
        server.stop();
    }
}
