/*
 * Drives the LocationServiceImpl singleton end to end against shadowed system services and local
 * servers. Each test resets the singleton and points the gateway config at a fresh
 * NetworkLocationServer before calling init, which connects asynchronously. Results arrive from
 * other threads, so tests poll a shared events list with bounded waits. While polling, they
 * advance the main looper and the system clock and use sync to drain the work handler. The checks
 * cover main, network and semantics updates, GNSS and RTK handling, scenes, app status and
 * lifecycle, mock detection and pass-through setters. Most assertions read static counters and
 * engine fields.
 */
package app.location2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.amap.location.sdk.api.AutoNaviLocationParam;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.ConfigProvider;
import app.constants2.ResultInfo;
import app.device.AppContext;
import app.ephemeris.EphemerisManager;
import app.header.HeaderConfig;
import app.iod.LocationManagerTest;
import app.location.gnss.GnssTestSupport;
import app.location3.ServiceController;
import app.location3.TrackingManager;
import app.scene.DataReporter;
import app.setting.SensorSettings;
import app.stats.StatsReporter;
import app.status.StatusManager;
import callback.LocationCallback;
import fileserver.FenceFileServer;
import holder.LocationHolder;
import location.server.NetworkLocationServer;
import modelserver.ModelServer;
import motion.MotionTracker;
import stats.FixStats;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A copy-on-write list, because callbacks append from other threads while the test thread
     * reads it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records the connect and each data report as text events; init waits for the connected entry.
     */
    final LocationConnectListener connected = new LocationConnectListener() {
        @Override public void onConnected() { events.add("connected"); }
        @Override public void onDataReport(String type, long start, long end, byte[] data) { events.add("report " + type); }
    };
    Application app;
    NetworkLocationServer server;
    LocationServiceImpl sdk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        server = new NetworkLocationServer();
        // The domain pair is built from what server.start() returns, so each test's config names
        // the server started for that test.
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_" + server.start())));
        // Clearing the static instance makes getInstance build a fresh singleton rather than reuse
        // one initialised by an earlier test.
        LocationServiceImpl.instance = null;
        sdk = LocationServiceImpl.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
        // The null check covers a work thread that was never created; quitSafely lets messages
        // already due finish before the thread ends.
        if (sdk.workThread != null) {
            sdk.workThread.quitSafely();
        }
    }

    void init() {
        sdk.init(app, new AutoNaviLocationParam(), connected);
        await("connected");
    }

    void await(String event) {
        await(event, Duration.ZERO);
    }

    /** Waits for the event, moving the clock on by step at each look. */
    void await(String event, Duration step) {
        // At most 250 looks 20 ms apart, about five seconds, before the assert fails listing the
        // events seen; a zero step idles only what is already due.
        for (int i = 0; i < 250 && !events.contains(event); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    LocationCallback record(String name) {
        return new LocationCallback(name) {
            @Override public void onLocationChanged(AmapLocation location) { events.add(name + " " + location.getProvider()); }
            @Override public void onStatusChanged(String provider, int status) { events.add(name + " status " + provider); }
            @Override public void onProviderEnabled(String provider) { events.add(name + " on " + provider); }
            @Override public void onProviderDisabled(String provider) { events.add(name + " off " + provider); }
        };
    }

    /**
     * Sets a single scan result at level -50. ScanResult timestamps are microseconds since boot,
     * so elapsedRealtime milliseconds are multiplied by 1000 to make the scan look current.
     */
    void wifi(String bssid) {
        ScanResult scan = new ScanResult();
        scan.BSSID = bssid;
        scan.level = -50;
        scan.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(scan));
    }

    @Test
    public void callsBeforeInitDoNothingAndInitConnects() {
        // Before init each call is ignored: no main callback is stored, and the queries give null
        // or false.
        sdk.requestLocationUpdates(1, 1000, 0, false, record("main"));
        assertNull(sdk.mainCallback);
        assertNull(sdk.getVersion());
        assertNull(sdk.discernLocation(null, null));
        assertFalse(sdk.isAppForeground());

        init();
        // init installs the connect listener as the static reporter, and the version then comes
        // from HeaderConfig.
        assertSame(connected, LocationHolder.reporter);
        assertEquals(HeaderConfig.getSdkVersion(), sdk.getVersion());
    }

    /** Waits until the work thread has run what was posted before, twice for what that posts. */
    void sync() throws InterruptedException {
        // The first latch fires after everything posted so far has run, the second after anything
        // those tasks posted in turn; each wait fails after five seconds.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            sdk.workHandler.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    void gnss(double lat) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(116.4);
        fix.setAccuracy(10);
        // The current wall time and elapsed nanos make the simulated fix look fresh to any age
        // check.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @Test
    public void mainUpdatesStatusProvidersSatellitesAndRemoval() throws Exception {
        init();
        sdk.requestLocationUpdates(2, 1000, 0, false, record("main"));
        sdk.setSatelliteListener((used, cn0, satellites) -> events.add("satellites " + satellites.size()));
        // sync lets the work thread handle the request and the satellite listener before the first
        // fix is simulated.
        sync();
        gnss(39.9);
        await("main gps");
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40, 30, 90, true, true, true, false, 0, false, 0).build());
        await("satellites 1");
        // Disabling GPS is reported as a provider-off event and then, with the clock moved a
        // second per look, as a loc-timeout status.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        await("main off gps", Duration.ofSeconds(1));
        await("main status loc-timeout", Duration.ofSeconds(1));
        sdk.removeLocationUpdates();
        sync();
        events.clear();
        // After removal, a re-enabled provider, a new fix and five seconds of idling must produce
        // no event at all.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gnss(39.91);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        sync();
        assertEquals(Collections.emptyList(), events);
    }

    /** One GNSS measurement event of count satellites at 35 dB-Hz. */
    void measurements(int count) {
        List<GnssMeasurement> list = new ArrayList<>();
        // Satellite ids run from 1 to count, each with the same signal and pseudorange rate
        // uncertainty, and the clock is a default GnssClock.
        for (int k = 1; k <= count; k++) {
            GnssMeasurement m = new GnssMeasurement();
            m.setSvid(k);
            m.setCn0DbHz(35);
            m.setPseudorangeRateUncertaintyMetersPerSecond(0.5);
            list.add(m);
        }
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssMeasurementsEvent(
                new GnssMeasurementsEvent.Builder().setClock(new GnssClock()).setMeasurements(list).build());
    }

    /** Feeds epochs of five satellites, moving the clock on by step, until the event. */
    void measureUntil(String event, Duration step) throws InterruptedException {
        // Feeds a new epoch on each look, so the solver gets a steady stream while the clock moves
        // on by step.
        for (int i = 0; i < 250 && !events.contains(event); i++) {
            measurements(5);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void gnssAlgorithmsSolveOnTheServedEphemeris() throws Exception {
        // as in a fresh process: no GNSS fix judged and no navigation file fetched yet
        FixStats.status = FixStats.reason = 0;
        EphemerisManager.getInstance().path = null;
        // The fence file is a JSON list with one whitelisted box around the fixes used below;
        // FenceFileServer serves the temporary folder, and the config points both the ephemeris
        // URL and the RTK fence URL at it.
        GnssTestSupport.write(new File(tmp.getRoot(), "rtk"), "[{\"fence\":\""
                + GnssTestSupport.box(39.8, 116.3, 40.0, 116.5) + "\",\"md5id\":\"f1\",\"whitelist\":true}]");
        FenceFileServer files = new FenceFileServer(tmp.getRoot());
        ConfigProvider.getInstance().update(ConfigProvider.ConfigStore.getInstance().config
                .put("ephemeris", new JSONObject().put("url", files.url() + "/brdc.nav"))
                .put("gnssrtk", new JSONObject().put("enable", true).put("fence_url", files.url() + "/rtk")));
        init();
        // The Wi-Fi scan gives the network fix awaited below.
        wifi("00:00:00:00:03:e9");
        sdk.requestLocationUpdates(3, 1000, 0, false, new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) { events.add("main " + location.getProvider()); }
            @Override public void onExtraLocation(AmapLocation location) {
                events.add("soft " + location.getOptAttrInt("softGnssType", 0));
            }
        });
        await("main network");
        // no GNSS fix in time: the soft AGNSS fix from the satellites, near the network fix
        measureUntil("soft 1", Duration.ofMillis(300));
        // a GNSS fix is taken: the drift check solves the epochs after it
        gnss(39.9);
        await("main gps");
        measureUntil("soft 2", Duration.ZERO);
        // inside the RTK fence, while the solver waits on too few satellites, the GNSS fix is held back
        for (int i = 0; i < 100 && FixStats.reason != 3; i++) {
            // Each round advances a second, gives a fresh fix and only two satellites, then sleeps
            // so the work thread can judge them, for up to 100 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            gnss(39.9);
            measurements(2);
            Thread.sleep(100);
        }
        // The static FixStats hold the outcome of the latest GNSS judgement.
        assertEquals(1, FixStats.status);
        assertEquals(3, FixStats.reason);
        files.stop();
    }

    @Test
    public void driveScenesAppStatusAndLifecycle() throws Exception {
        init();
        wifi("00:00:00:00:03:e9");
        // Scene 5 is set before the request, so AppContext.isDriving is set and the first fix
        // already carries the scene in its semantics JSON.
        sdk.setLocationScene(5);
        events.clear();
        sdk.requestLocationUpdates(1, 1000, 0, false, new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) { events.add(location.getSemantics()); }
        });
        sync();
        assertTrue(AppContext.isDriving);
        // Polls for up to about two seconds without idling the looper.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(events.get(0), events.get(0).contains("{\"source\":1,\"scenes\":\"5\"}"));
        // Scene 1 turns the drive engine's network listener off; bringing the app to the
        // foreground turns it on again.
        sdk.setLocationScene(1);
        sync();
        assertFalse(sdk.driveEngine.engine.networkListener.enabled);

        assertFalse(sdk.isAppForeground());
        sdk.setAppStatus(true);
        sync();
        assertTrue(sdk.isAppForeground());
        assertTrue(sdk.driveEngine.engine.networkListener.enabled);

        // exitApp resets the engine type to 0 and stops TrackingManager while ServiceController
        // keeps running; after stopTracking, both TrackingManager and MotionTracker report
        // running.
        sdk.exitApp();
        sync();
        assertEquals(0, sdk.driveEngine.engine.type);
        assertFalse(TrackingManager.getInstance().running);
        assertTrue(ServiceController.running);
        sdk.stopTracking();
        sync();
        assertTrue(TrackingManager.getInstance().running);
        assertTrue(MotionTracker.getInstance().running);
    }

    @Test
    public void discernFlagsAMockedFixAndCountsItsCode() {
        init();
        // A gps fix given diagnosis type 2 yields a positive result code. Record 102142 is kept,
        // and a count is keyed at 102160 plus that code; code 3, for example, counts under 102163.
        Location fix = new Location("gps", 1, 0);
        fix.setDiagnosisType(2);
        ResultInfo result = sdk.discernLocation(fix, null);
        assertTrue(result.code > 0);
        assertTrue(StatsReporter.records.containsKey(102142));
        assertTrue(StatsReporter.counts.containsKey(102160 + result.code));
    }

    @Test
    public void passThroughCalls() throws Exception {
        init();
        // Each pass-through value is read back after sync where it lands: sensor settings and
        // match by identity, dic and language in HeaderConfig. The count left by
        // StatsReporter.report(1) is emptied by flushStats.
        SensorSettings sensors = new SensorSettings();
        sdk.setSensorConfig(sensors);
        LocationMatch match = new LocationMatch();
        sdk.updateLocationMatch(match);
        sdk.setDic("110000");
        sdk.setGeoInfoAllowed(true);
        sdk.setLanguage("en");
        sdk.reportStatus(1, 2, 3L, 4L, "x");
        StatsReporter.report(1);
        sdk.flushStats();
        sync();
        assertSame(sensors, StatusManager.getInstance().sensorConfig);
        assertSame(match, DataReporter.getLastLocation());
        assertEquals("110000", HeaderConfig.getDic());
        assertTrue(HeaderConfig.getDebug());
        assertEquals("en", HeaderConfig.getLanguage());
        assertTrue(StatsReporter.counts.isEmpty());
    }

    @Test
    public void networkAndSemanticsUpdates() {
        init();
        wifi("00:00:00:00:03:e9");
        // Network updates reach the sub callback from the network provider, and semantics updates
        // then reach their own callback from the same provider.
        sdk.requestNetworkLocationUpdates(1000, false, record("sub"));
        await("sub network");
        sdk.requestSemanticsLocationUpdates(1000, false, record("semantics"));
        await("semantics network");
        sdk.removeSemanticsLocationUpdates();
        events.clear();
        // With the cached flag set, the last semantics fix is replayed inside the request call, so
        // it is already the first event with no wait.
        sdk.requestSemanticsLocationUpdates(1000, true, record("cached"));
        assertEquals("replayed at once", "cached network", events.get(0));
        sdk.removeNetworkLocationUpdates();
        sdk.removeSemanticsLocationUpdates();
    }

    /** The types of the fixes the main callback gets, RTK fixes (secondary) among them. */
    List<Integer> types = new CopyOnWriteArrayList<>();

    /**
     * Collects the type of both ordinary and extra fixes in arrival order.
     */
    LocationCallback byType() {
        return new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) { types.add(location.getType()); }
            @Override public void onExtraLocation(AmapLocation location) { types.add(location.getType()); }
        };
    }

    @Test
    public void rtkFixesAndSignalCollectionFollowTheScene() throws Exception {
        // The manufacturer, the hms RTK config with city 330100, the matching dic and signal
        // collection mode 1 set the conditions this test runs under.
        ShadowBuild.setManufacturer("HUAWEI");
        ConfigProvider.ConfigStore.getInstance().config.put("rtk_type_sys", "hms")
                .put("hms", new JSONObject().put("city", "330100")).put("gnss_signal_collect_mode", 1);
        init();
        sdk.setDic("330100");
        sdk.setLocationScene(3);
        sdk.requestLocationUpdates(2, 1000, 0, false, byType());
        sync();
        gnss(30);
        // Under scene 3 one fix gives one type, and the signal collector stays stopped.
        await(() -> types.size() == 1, Duration.ZERO);
        assertFalse(sdk.driveEngine.engine.gps.signalCollector.running);
        // Scene 5 is an RTK scene and a drive scene, 3 is neither.
        sdk.setLocationScene(5);
        sync();
        assertTrue(sdk.driveEngine.engine.gps.signalCollector.running);
        // The system clock moves on a second before each new fix, matching the 1000 ms interval
        // requested.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gnss(30.0001);
        // In scene 5 a fix yields both type 14 and type 15 among the collected types.
        await(() -> types.contains(14) && types.contains(15), Duration.ZERO);

        sdk.setLocationScene(3);
        sync();
        assertFalse(sdk.driveEngine.engine.gps.signalCollector.running);
        types.clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gnss(30.0002);
        await(() -> !types.isEmpty(), Duration.ZERO);
        // The extra sleep gives any late extra fix time to arrive, so the list must hold only the
        // single type 0.
        Thread.sleep(100);
        assertEquals(List.of(0), types);
        sdk.removeLocationUpdates();
        sync();
    }

    @Test
    public void aRampMatchMakesTheSceneIndoorAndStartsIndoorGnssRejection() throws Exception {
        // addAppAssets and the model URL give the SDK its assets and model source, and
        // skipIndoorGps is turned on for the rejection checked below.
        LocationManagerTest.addAppAssets(app);
        ModelServer models = new ModelServer();
        ConfigProvider.ConfigStore.getInstance().config.put("model_url", models.url()).put("skipIndoorGps", true);
        init();
        wifi("00:00:00:00:03:e9");
        sdk.setLocationScene(5);
        List<Object> scenes = new CopyOnWriteArrayList<>();
        sdk.requestLocationUpdates(3, 1000, 0, false, new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) {
                if ("network".equals(location.getProvider())) {
                    // Each network fix records its scence and confidence attributes as
                    // scence/confidence text, such as 1/50.
                    scenes.add(location.getOptAttr("scence") + "/" + location.getOptAttr("confidence"));
                }
            }
        });
        // Network fixes off a road match fall back to indoor with a low confidence.
        await(() -> scenes.contains("1/50"), Duration.ofMillis(500));
        // Count 102136 is read first, so the GNSS fix that follows can be shown to leave it
        // unchanged.
        int started = StatsReporter.counts.getOrDefault(102136, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gnss(39.9);
        sync();
        assertEquals(started, (int) StatsReporter.counts.getOrDefault(102136, 0));

        LocationMatch ramp = new LocationMatch();
        ramp.linkType = 2;
        ramp.locationUtcTime = System.currentTimeMillis();
        // A match with link type 2 at the current time moves the recorded confidence from 50 to
        // 101, while the scence stays 1.
        sdk.updateLocationMatch(ramp);
        await(() -> scenes.contains("1/101"), Duration.ofMillis(100));
        // The server's row for this place says indoor, sub-type 7: the indoor tracking that
        // starts gets that answer, and a GNSS fix far from it is rejected in high-accuracy mode.
        wifi("00:00:00:00:0b:b9");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gnss(39.9001);
        sync();
        // With the second Wi-Fi scan and high-accuracy mode, the next fix raises 102136 by one and
        // record 102138 appears. The fix after that raises 102137 by one and leaves
        // FixStats.reason at 5.
        assertEquals(started + 1, (int) StatsReporter.counts.getOrDefault(102136, 0));
        await(() -> StatsReporter.records.containsKey(102138), Duration.ofMillis(100));
        int rejected = StatsReporter.counts.getOrDefault(102137, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        gnss(39.9002);
        sync();
        assertEquals(rejected + 1, (int) StatsReporter.counts.getOrDefault(102137, 0));
        assertEquals(5, FixStats.reason);
        sdk.removeLocationUpdates();
        sync();
        models.stop();
    }

    /** Waits for the condition, moving the clock on by step at each look. */
    void await(BooleanSupplier condition, Duration step) throws InterruptedException {
        // Same bounded loop as the event wait, about five seconds at most; the final assert
        // carries no message.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        assertTrue(condition.getAsBoolean());
    }
}
