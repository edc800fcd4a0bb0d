/*
 * Runs the location manager's scene tagging under Robolectric. start prepares the app context, the
 * packed assets, a worker looper on the main looper, fine-location permission and a local model
 * server named in the cloud config, then starts the manager. Each test reports a network fix
 * through located() and drives simulated satellite status or measurement events. It then reads the
 * scene and confidence that the manager writes onto the next fix and into the network request
 * params. After each simulated event the main looper must be idled so the listeners run. tearDown
 * stops the manager and the server and drops the config store.
 */
package app.iod;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.nl.NetworkLocatorParam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.location.provider.SystemGnssProvider;
import app.scene.DataReporter;
import app.looper.LooperHolder;
import modelserver.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    /** Packs src/main/assets as an APK holds them and adds them to the app's assets. */
    public static void addAppAssets(Application app) throws Exception {
        // The temporary file is a zip whose entry names are relative to src/main, so they keep the
        // assets/ prefix an APK uses and the asset manager opens them by their usual names.
        File apk = File.createTempFile("assets", ".apk");
        Path root = Paths.get("src/main");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            for (Path file : (Iterable<Path>) Files.walk(root.resolve("assets")).filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString()));
                zip.write(Files.readAllBytes(file));
            }
        }
        // addAssetPath is called through reflection on the application's asset manager.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
    }

    /**
     * Reports count GPS satellites at one signal strength, each marked used in a fix only when cn0
     * is above 30, then lets two seconds of main-looper time pass so the status callback runs. For
     * example, satellites(5, 15) gives five satellites, none used in a fix.
     */
    public static void satellites(int count, float cn0) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, cn0, 45, 90, true, true, cn0 > 30, false, 0, false, 0);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class))
                .simulateGnssStatus(status.build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Hands a network fix to the manager and returns that same object, so the caller can read the
     * scene attributes the manager set on it.
     */
    static AmapLocation located() {
        AmapLocation location = new AmapLocation("network", 0, 0);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        LocationManager.getInstance().onLocation(location);
        return location;
    }

    ModelServer server;

    /** Does the start-up's part, then starts the scene tagging under the cloud's "inout" settings. */
    void start(JSONObject inout) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        addAppAssets(app);
        AppContext.providerFactory = new ProviderFactory();
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        server = new ModelServer();
        // The model download is pointed at the local server, and the test's inout settings are
        // passed through as the cloud's inout block.
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("model_url", server.url()).put("inout", inout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // a device up for a while
        LocationManager.getInstance().start(AppContext.workerLooper, true);
    }

    @After
    public void tearDown() {
        LocationManager.getInstance().stop();
        server.stop();
        // Cleared so the next test's start builds a fresh store instead of keeping this test's
        // inout settings.
        ConfigProvider.ConfigStore.instance = null;
    }

    @Test
    public void scenesFromTheSatellitesSignal() throws Exception {
        start(new JSONObject());
        located(); // starts the satellite listener
        satellites(10, 40);
        AmapLocation open = located();
        // Ten satellites at 40 dB-Hz, all used in a fix, give scene 2 with confidence 99, and the
        // request param carries both joined by a comma.
        assertEquals(2, open.getOptAttr("scence"));
        assertEquals(99, open.getOptAttr("confidence"));
        assertEquals("2,99", NetworkLocatorParam.getInstance().params.get("iod"));
        satellites(5, 15);
        AmapLocation indoor = located(); // scene 0, shown as -1
        assertEquals(-1, indoor.getOptAttr("scence"));
        assertEquals(-1, indoor.getOptAttr("confidence"));
        // The request param keeps the raw scene 0, while the fix shows -1.
        assertEquals("0,99", NetworkLocatorParam.getInstance().params.get("iod"));
        assertEquals(0, DataReporter.commands.get("cmdappiod")[0]);
    }

    @Test
    public void withNoSatellitesRecentMeasurementsGiveTheScene() throws Exception {
        start(new JSONObject().put("rgm", true));
        located(); // no satellites: starts the measurement listener
        List<GnssMeasurement> measurements = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            GnssMeasurement measurement = new GnssMeasurement();
            measurement.setSvid(i);
            measurement.setCn0DbHz(40);
            measurements.add(measurement);
        }
        // With rgm on, ten measurements at 40 dB-Hz are enough for the manager to tag the next fix
        // as scene 2 without any satellite status.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class))
                .simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                        .setClock(new GnssClock()).setMeasurements(measurements).build());
        // One second of looper time lets the measurement callback run before the next fix is
        // tagged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, located().getOptAttr("scence"));
    }

    @Test
    public void theSecondTaggerStopsItsListenersOnStop() throws Exception {
        start(new JSONObject().put("iod", true));
        located(); // its strategies start listening
        // The status callbacks registered on the system GNSS provider show whether the tagger's
        // listeners are live: one after the first fix, none after stop.
        SystemGnssProvider gnss = (SystemGnssProvider) AppContext.locationProvider.getLocationManager();
        assertEquals(1, gnss.statusCallbacks.size());
        LocationManager.getInstance().stop();
        assertEquals(0, gnss.statusCallbacks.size());
    }
}
