package app.guard;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.LocationMatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.iod.IodRecorder;
import app.location2.LocationServiceImpl;
import app.location2.SdkHost;
import app.looper.LooperHolder;
import app.tracker.FixTracker;

@RunWith(RobolectricTestRunner.class)
public class LocationGuarderTest {
    private LocationServiceImpl sdk;

    @Before
    public void setUp() throws Exception {
        // The host has started the SDK and given no road match.
        sdk = SdkHost.init();
        sdk.updateLocationMatch(null);
        SdkHost.sync(sdk);
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.providerFactory = new ProviderFactory();
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationGuarder.instance = null;
    }

    @After
    public void tearDown() {
        sdk.workThread.quitSafely();
    }

    @Test
    public void statusEveryFiveSecondsWithKeyAndJson() {
        List<GuardStatus> statuses = new ArrayList<>();
        LocationGuarder guard = LocationGuarder.getInstance();
        guard.start(statuses::add);
        AmapLocation fix = new AmapLocation("gps", 0, 0);
        fix.setAccuracy(5);
        guard.onLocation(fix);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        guard.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // a 5 m GNSS fix, then none for 5 s: with location permission and GNSS on (auth 1+2+8),
        // location on, network up and the screen on (dev 1+2+32), no fix is no GNSS-switch error
        assertEquals(2, statuses.size());
        assertEquals("201-1-0-11-35", statuses.get(0).key());
        assertEquals("-1-0-0-11-35", statuses.get(1).key());
        GuardStatus copy = GuardStatus.fromJson(statuses.get(1).toJson());
        assertEquals(statuses.get(1).key(), copy.key());
        assertEquals(statuses.get(1).time, copy.time);
    }

    @Test
    public void trackerIsReadyWithTheRoadLinkAndRecentFixesFromTheGnssProvider() throws Exception {
        IodRecorder.getInstance().init(AppContext.workerLooper); // the GNSS provider's start
        IodRecorder.getInstance().record(new AmapLocation("gps", 0, 0));
        assertFalse(LocationGuarder.getInstance().isTrackerReady());
        sdk.updateLocationMatch(new LocationMatch());
        SdkHost.sync(sdk);
        IodRecorder.getInstance().record(new AmapLocation("gps", 0, 0));
        assertTrue(LocationGuarder.getInstance().isTrackerReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FixTracker.MAX_AGE_MS));
        assertFalse(LocationGuarder.getInstance().isTrackerReady());
        IodRecorder.getInstance().stop();
        IodRecorder.getInstance().record(new AmapLocation("gps", 0, 0));
        assertFalse(LocationGuarder.getInstance().isTrackerReady());
    }
}
