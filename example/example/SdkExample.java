/*
 * Starts a local network-location server, points the gateway config at it, installs one Wi-Fi
 * scan, and inits the location SDK, waiting up to 10 s for onConnected. It then registers main,
 * network and semantics callbacks and waits on the shared answers set until each reports a network
 * fix. Next it simulates a GPS fix with one satellite and waits for the main GPS fix, then
 * disables the GPS provider and waits for the provider-off callback. Callback output keys go into
 * answers, and runUntil advances the main looper until the awaited keys appear. The test ends by
 * removing all updates, exiting the SDK, running 1 s, and stopping the server.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.sdk.api.AutoNaviLocationParam;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.Location;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location2.LocationConnectListener;
import app.location2.LocationServiceImpl;
import callback.LocationCallback;
import location.server.NetworkLocationServer;

/**
 * The host's part for the location SDK: starts the network-location server replacement, inits the
 * SDK, makes each API call with Wi-Fi, GNSS fixes and satellites fed to the device and prints what
 * comes back.
 * Run: mvn -B -ntp -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    /** What has come back so far, as "main fix: gps", "network fix: network", "main provider off: gps". */
    static final Set<String> answers = ConcurrentHashMap.newKeySet();

    /**
     * The answer key is stored without details, so runUntil can match on provider-level keys such
     * as "main fix: gps" whatever the coordinates are.
     */
    static void print(String answer, String details) {
        answers.add(answer);
        System.out.println(answer + details);
    }

    /**
     * Every callback records a key of the form name + event + provider. For example, the network
     * callback receiving a network fix adds "network fix: network".
     */
    static LocationCallback print(String name) {
        return new LocationCallback(name) {
            @Override public void onLocationChanged(AmapLocation location) {
                print(name + " fix: " + location.getProvider(), " " + location.getLatitude() + ","
                        + location.getLongitude() + " semantics " + location.getSemantics());
            }
            @Override public void onStatusChanged(String provider, int status) { print(name + " status: " + provider, ""); }
            @Override public void onProviderEnabled(String provider) { print(name + " provider on: " + provider, ""); }
            @Override public void onProviderDisabled(String provider) { print(name + " provider off: " + provider, ""); }
        };
    }

    /**
     * Takes time / 100 steps, each sleeping 10 ms of real time and advancing the looper 100 ms.
     * One second therefore gives 10 steps.
     */
    static void run(Duration time) throws InterruptedException {
        for (long i = 0; i < time.toMillis() / 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Moves the main looper's clock 100 ms at a time, giving the SDK's worker and the server real time between
     * steps, until each awaited answer has come back or 30 s of the looper's clock have passed.
     */
    static void runUntil(String... awaited) throws InterruptedException {
        // At most 300 steps of 100 ms is 30 s of looper time, with about 15 s of real sleep. The
        // loop ends early once every awaited key is present.
        for (int i = 0; i < 300 && !answers.containsAll(Arrays.asList(awaited)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Missing answers are only printed; the test continues either way.
        for (String answer : awaited) {
            if (!answers.contains(answer)) System.out.println("no answer in 30 s: " + answer);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        NetworkLocationServer server = new NetworkLocationServer();
        // start returns the host that goes into the gateway's domain pairs.
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_" + server.start())));
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:00:00:00:03:e9";
        scan.level = -50;
        // elapsedRealtime in ms × 1000 gives the microseconds ScanResult.timestamp expects.
        scan.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(scan));

        LocationServiceImpl sdk = LocationServiceImpl.getInstance();
        // onConnected counts the latch down. await waits at most 10 s, and its result is not
        // checked, so the test proceeds either way.
        CountDownLatch connected = new CountDownLatch(1);
        sdk.init(app, new AutoNaviLocationParam(), new LocationConnectListener() {
            @Override public void onConnected() { connected.countDown(); }
            @Override public void onDataReport(String type, long start, long end, byte[] data) {
                System.out.println("data report to the host: " + type);
            }
        });
        connected.await(10, TimeUnit.SECONDS);
        System.out.println("connected, version " + sdk.getVersion());
        sdk.setLocationScene(5);
        sdk.setAppStatus(true);
        sdk.requestLocationUpdates(3, 1000, 0, false, print("main"));
        sdk.setSatelliteListener((used, cn0, satellites) -> System.out.println("satellites: " + satellites.size()
                + ", used in fix " + used));
        sdk.requestNetworkLocationUpdates(2000, false, print("network"));
        sdk.requestSemanticsLocationUpdates(2000, false, print("semantics"));
        // All three callbacks must report a network fix before any GNSS input is simulated.
        runUntil("network fix: network", "semantics fix: network", "main fix: network");
        android.location.Location gnss = new android.location.Location(LocationManager.GPS_PROVIDER);
        gnss.setLatitude(39.9088);
        gnss.setLongitude(116.3976);
        gnss.setAccuracy(8);
        gnss.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set to now.
        gnss.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(gnss);
        // One GPS satellite: svid 7, cn0 40 dB-Hz, elevation 30°, azimuth 90°, with ephemeris,
        // almanac and used-in-fix all true, and no carrier-frequency or baseband values.
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40, 30, 90, true, true, true, false, 0, false, 0).build());
        runUntil("main fix: gps");
        System.out.println("foreground: " + sdk.isAppForeground());
        Location fix = new Location("gps", 1, 0);
        fix.setDiagnosisType(2);
        System.out.println("discern: " + sdk.discernLocation(fix, null).toJson());
        // Turning the GPS provider off should produce the onProviderDisabled key awaited next.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        runUntil("main provider off: gps");
        sdk.removeLocationUpdates();
        sdk.removeNetworkLocationUpdates();
        sdk.removeSemanticsLocationUpdates();
        sdk.exitApp();
        // One second of looper time lets work queued by the removals and exitApp run before the
        // server stops.
        run(Duration.ofSeconds(1));
        server.stop();
    }
}
