/*
 * Drives GnssAlgoManager with simulated GNSS measurements to check its soft and drift fixes and
 * the fence-gated solver session. setUp serves a whitelist fence covering 30 to 30.1 N and 120 to
 * 120.1 E, plus an ephemeris URL, from a local file server. It then starts the manager and waits
 * until the algorithm thread reports that measurement search is running. tearDown waits for the
 * search to stop, so the next test's setUp does not see it still running. Because processing is
 * asynchronous, each test repeats a fix plus one measurement event until the expected result
 * appears.
 */
package app.location.gnss;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static app.location.gnss.GnssTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.ephemeris.EphemerisManager;
import app.header.HeaderConfig;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import fileserver.FenceFileServer;
import gnss.solver.SolverConfig;
import gnss.solver.SolverInput;

@RunWith(RobolectricTestRunner.class)
public class GnssAlgoManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FenceFileServer server;
    private GnssAlgoManager manager;
    /**
     * This position lies inside the fence box served in setUp.
     */
    private final AmapLocation gps = fix("gps", 30.05, 120.05);

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        HeaderConfig.setSdkInt(35);
        write(new File(tmp.getRoot(), "rtk"), "[{\"fence\":\"" + box(30, 120, 30.1, 120.1)
                + "\",\"md5id\":\"f1\",\"whitelist\":true}]");
        server = new FenceFileServer(tmp.getRoot());
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("gnssrtk",
                new JSONObject().put("enable", true).put("fence_url", server.url() + "/rtk"))
                .put("ephemeris", new JSONObject().put("url", server.url() + "/brdc.nav")));
        // the file is fetched afresh, not known from an earlier test
        EphemerisManager.getInstance().path = null;
        manager = new GnssAlgoManager();
        manager.start(true);
        // measurements are searched once the algorithm thread runs
        await(() -> {
            manager.sendStart();
            return AppContext.algo.rgmRunning;
        });
    }

    @After
    public void tearDown() throws Exception {
        manager.stop();
        // Waiting for the stop keeps the next test's setUp from seeing the flag still set.
        await(() -> !AppContext.algo.rgmRunning);
        server.stop();
    }

    /** One measurement event through the system provider, with count satellites at cn0. */
    private void feed(int count, double cn0) {
        List<GnssMeasurement> list = new ArrayList<>();
        for (int k = 1; k <= count; k++) {
            GnssMeasurement m = new GnssMeasurement();
            m.setSvid(k);
            m.setCn0DbHz(cn0);
            // This uncertainty of 0.5 is what the drift fix reports as its chip speed confidence
            // below.
            m.setPseudorangeRateUncertaintyMetersPerSecond(0.5);
            list.add(m);
        }
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(new GnssClock()).setMeasurements(list).build());
        // Idling the main looper delivers the event to the registered callback before feed
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void softAndDriftFixesComeFromFedMeasurements() throws Exception {
        List<AmapLocation> fixes = new ArrayList<>();
        SolverInput input = new SolverInput();
        input.setCallback((status, loc) -> fixes.add(loc));
        // Request 1 is the soft request, and its fixes carry softGnssType 1.
        manager.requestAlgo(1, input);
        // The fix and the measurements are fed again on every poll, since the first rounds may
        // arrive before the solver is ready.
        await(() -> {
            manager.onLocation(gps);
            feed(5, 35);
            return !fixes.isEmpty();
        });
        assertEquals(1, fixes.get(0).getOptAttrInt("softGnssType", 0));

        // the drift check outranks the soft request once registered
        manager.requestAlgo(2, input);
        await(() -> {
            manager.onLocation(gps);
            feed(5, 35);
            return fixes.size() > 1;
        });
        AmapLocation drift = fixes.get(fixes.size() - 1);
        assertEquals(2, drift.getOptAttrInt("softGnssType", 0));
        assertEquals(0.5, drift.getOptAttrDouble("chipSpeedConfidence", 0), 1e-6);
    }

    @Test
    public void fenceGatedSessionWaitsOnTheSolverInsideAFence() throws Exception {
        // The checker is built on the same manager, so its fence session uses that manager's
        // solver.
        GnssFenceChecker checker = new GnssFenceChecker(looper(), manager);
        // the fence file arrives, the second fix inside confirms the fence and starts the session
        await(() -> checker.checkLocation(fix("gps", 30.05, 120.05)) == 3);
        AmapLocation loc = fix("gps", 30.05, 120.05);
        // too few satellites: the solver waits, and the fix is held back
        await(() -> {
            manager.onLocation(gps);
            feed(2, 35);
            // With only two satellites the solver gives no fix, so checkLocation returns 1 and
            // marks the held fix with subtype 772.
            return checker.checkLocation(loc) == 1;
        });
        assertEquals(772, loc.getSubType());
        await(() -> {
            manager.onLocation(gps);
            feed(5, 35);
            return checker.checkLocation(fix("gps", 30.05, 120.05)) == 3;
        });
        // past the session's timeout fixes pass, and the session is counted once
        ShadowSystemClock.advanceBy(Duration.ofMillis(SolverConfig.timeout + 1));
        assertEquals(2, checker.checkLocation(fix("gps", 30.05, 120.05)));
        assertEquals(2, checker.checkLocation(fix("gps", 30.05, 120.05)));
        // Two fixes passed after the timeout, yet sessionCount stays at 1.
        assertEquals(1, checker.locator.sessionCount);
        assertEquals(2, checker.checkLocation(fix("gps", 31, 121)));
        assertTrue(!checker.active);
    }
}
