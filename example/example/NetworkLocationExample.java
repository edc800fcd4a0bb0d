/*
 * Starts a HandlerThread as the SDK's worker looper, starts a local network-location server, and
 * points the gateway config's domain pairs at it before starting the location dispatcher. For each
 * of three BSSIDs, it installs a one-entry Wi-Fi scan, registers a listener delivered on the main
 * looper, and polls until a fix arrives or about 5 s pass, then unregisters and prints the fix.
 * The field fix is shared between the listener callback and the polling loop.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.net.StringUtils;
import listener.ListenerWrapper;
import location.server.NetworkLocationServer;

/**
 * Network location: starts the server replacement and the SDK's scheduler as the start-up does,
 * feeds a Wi-Fi scan per place and prints the fix each gives.
 * Run: mvn -B -ntp -q test -Dtest=NetworkLocationExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLocationExample {
    /**
     * The listener writes this field and the polling loop reads it. volatile makes each write
     * visible to the loop's reads across threads.
     */
    volatile AmapLocationNetwork fix;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        // A real HandlerThread runs the SDK's work on its own thread, so it proceeds without the
        // test idling the main looper.
        HandlerThread worker = new HandlerThread("alocmain");
        worker.start();
        AppContext.workerLooper = new LooperHolder(worker.getLooper());
        AppContext.providerFactory = new ProviderFactory();
        NetworkLocationServer server = new NetworkLocationServer();
        String host = server.start();
        // The gateway config is applied before the dispatcher starts, so requests go to the local
        // server's host.
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_" + host)));
        AppContext.locationDispatcher.start();
        System.out.println("server replacement on " + host);

        ListenerWrapper listener = new ListenerWrapper(16) {
            @Override
            public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
                fix = location;
            }
        };
        // Each place is a single access point at -50 dBm. The timestamp is elapsedRealtime in ms ×
        // 1000, giving the microseconds since boot that ScanResult.timestamp holds.
        for (String bssid : new String[] {"00:00:00:00:03:e9", "00:00:00:00:07:d1", "00:00:00:00:00:01"}) {
            ScanResult scan = new ScanResult();
            scan.BSSID = bssid;
            scan.level = -50;
            scan.timestamp = SystemClock.elapsedRealtime() * 1000;
            shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(scan));
            // fix is reset before the listener is added, so the loop waits for a fix from this
            // scan rather than the previous one.
            fix = null;
            AppContext.locationDispatcher.addListener(listener, false, new LooperHolder(Looper.getMainLooper()));
            // Up to 250 polls of 20 ms each, about 5 s of real time. Each poll idles the main
            // looper, where the listener's callbacks are delivered.
            for (int i = 0; i < 250 && fix == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The listener is removed before the next scan is installed, so the next addListener
            // starts a fresh request.
            AppContext.locationDispatcher.removeListener(listener);
            System.out.println("Wi-Fi " + bssid + ": correct " + fix.isCorrect() + " " + StringUtils.describe(fix, ""));
        }
        server.stop();
    }
}
