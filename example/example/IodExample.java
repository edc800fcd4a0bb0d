/*
 * Puts a Robolectric application in place with location permission, app assets and the main looper
 * as the SDK's worker looper, and points the config's model_url at a local ModelServer. It then
 * starts the LocationManager, feeds a strong and then a weak satellite set each followed by a
 * network fix, and prints the scene tags and the stored model settings. Next come a
 * DiffModelLoader request against the same server, a LocationGuarder run for 8 s of looper time,
 * three JumpDetector fixes whose statistics are printed, and a GnssLossMonitor run for 62 s whose
 * records are printed. Because the worker is the main looper, each idle or idleFor call is what
 * makes posted SDK work run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.nl.NetworkLocatorParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.guard.LocationGuarder;
import app.iod.GnssLossMonitor;
import app.iod.JumpDetector;
import app.iod.LocationManager;
import app.iod.LocationManagerTest;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.model.DiffModelLoader;
import app.prefs.Preferences;
import app.stats.StatsReporter;
import modelserver.ModelServer;

/**
 * Indoor/outdoor scene tagging, model downloads, the location guard and jump detection: does the
 * start-up's part, starts the model server replacement, feeds satellites of open sky and of a
 * building, and prints what each location gets; then a location-based model package, the guard's
 * statuses, the statistics of a jump and the GNSS-loss records.
 * Run: mvn -B -ntp -q test -Dtest=IodExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class IodExample {

    /**
     * Builds an AmapLocationNetwork when the provider is "network" and a plain AmapLocation
     * otherwise. Longitude is fixed at 116.4 and accuracy at 30. The UTC time is seconds × 1000
     * ms, so fix("gps", 39.96, 10) is stamped 10000.
     */
    static AmapLocation fix(String provider, double lat, long seconds) {
        AmapLocation location = "network".equals(provider) ? new AmapLocationNetwork() : new AmapLocation();
        location.setProvider(provider);
        location.setLatitude(lat);
        location.setLongitude(116.4);
        location.setAccuracy(30);
        location.setLocationUtcTime(seconds * 1000);
        return location;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        LocationManagerTest.addAppAssets(app);
        // The worker looper is the main looper, so tasks the SDK posts run only when the test
        // idles the main looper.
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        ModelServer server = new ModelServer();
        // model_url is set to the local server's URL before any model download is triggered.
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("model_url", server.url()));
        System.out.println("model server replacement on " + server.url());
        // Advancing the looper clock 10 s lets delayed start-up tasks run before start is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        LocationManager.getInstance().start(AppContext.workerLooper, true);
        // A first network fix goes in before any satellites are fed.
        LocationManager.getInstance().onLocation(fix("network", 39.9, 0));
        // Two rounds: cn0 40 is above 30, so 10 satellites are fed; cn0 15 is not, so 5 satellites
        // are fed. Each round then passes a fresh network fix and prints its "scence" and
        // "confidence" attributes and the "iod" entry of NetworkLocatorParam.
        for (float cn0 : new float[]{40, 15}) {
            LocationManagerTest.satellites(cn0 > 30 ? 10 : 5, cn0);
            AmapLocation location = fix("network", 39.9, 0);
            LocationManager.getInstance().onLocation(location);
            System.out.println("satellites at " + cn0 + " dB-Hz: scence " + location.getOptAttr("scence")
                    + ", confidence " + location.getOptAttr("confidence")
                    + ", iod param " + NetworkLocatorParam.getInstance().params.get("iod"));
        }
        // Prints an empty string for either preference that was never written.
        System.out.println("model settings stored: " + Preferences.getString("iod_model_settings", "")
                + ", ETag " + Preferences.getString("model_eTag_gnss_cn0_model", ""));
        LocationManager.getInstance().stop();

        // The anonymous loader fixes the area level at 2. Its onResult prints meta, obs and config
        // only for code 200; any other code is printed alone.
        new DiffModelLoader(AppContext.workerLooper, "diff_model", server.url()) {
            public int getAreaLevel() { return 2; }
            public void onResult(int code, byte[] meta, byte[] obs, String config) {
                System.out.println("model package: " + code + (code == 200
                        ? " meta " + new String(meta) + ", obs " + new String(obs) + ", config " + config : ""));
            }
        }.load(fix("gps", 39.9, 0));
        // Idling runs the load posted to the worker looper before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        // Each status the guard reports is printed with its key and JSON.
        LocationGuarder.getInstance().start(status -> System.out.println("guard status " + status.key() + " " + status.toJson()));
        LocationGuarder.getInstance().onLocation(fix("gps", 39.9, 0));
        // Eight seconds of looper time let the guard's timed checks run after a single GPS fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        LocationGuarder.getInstance().stop();

        // Counts are cleared first, so the printed statistics come only from the three fixes
        // below.
        StatsReporter.counts.clear();
        // Three GPS fixes 10 s apart: 39.90, then 39.96, then back to 39.9001. Each leg changes
        // latitude by about 0.06° (roughly 6.7 km) within 10 s.
        JumpDetector.getInstance().addLocation(fix("gps", 39.90, 0));
        JumpDetector.getInstance().addLocation(fix("gps", 39.96, 10));
        JumpDetector.getInstance().addLocation(fix("gps", 39.9001, 20));
        System.out.println("jump statistics: " + StatsReporter.counts);

        // The GPS system feature is declared before the monitor is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        GnssLossMonitor monitor = new GnssLossMonitor(AppContext.workerLooper);
        monitor.start();
        // Sixty-two seconds of looper time pass while the monitor runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        monitor.stop();
        // Each stored record for that key is printed as text.
        for (byte[] record : StatsReporter.records.get(110133)) {
            System.out.println("GNSS-loss record: " + new String(record));
        }
    }
}
