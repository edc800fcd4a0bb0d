/*
 * Tests GpsProvider through the GnssSdk harness, which starts the SDK under cloud settings and
 * exposes the engine's provider. Accepted fixes reach the listener and stats until updates are
 * removed. ForgeryFilter returns a rule code per case, only while offline. The waiting hmsLocator
 * is left unstarted after a remove. The heartbeat sends the "gpscache" extra once per interval and
 * shortens the interval when a network reply lands far away. tearDown stops the harness and
 * restores the guard status the SDK changes.
 */
package app.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.guard.GuardStatus;
import app.guard.LocationGuarder;
import app.stats.StatsReporter;
import location.gnss.GnssSdk;
import location.network.NetworkLocationScheduler;
import stats.FixStats;

@RunWith(RobolectricTestRunner.class)
public class GpsProviderTest {
    private final GnssSdk run = new GnssSdk();
    private GpsProvider provider;
    private GuardStatus savedGuardStatus;

    @Before
    public void setUp() {
        // The guard status is static and a started SDK overwrites it, so it is saved here and put
        // back in tearDown.
        savedGuardStatus = LocationGuarder.getInstance().currentStatus;
    }

    @After
    public void tearDown() throws Exception {
        run.stop();
        LocationGuarder.getInstance().currentStatus = savedGuardStatus;
    }

    /** Starts the SDK under the given cloud settings with GNSS requested: the engine's provider. */
    private void start(JSONObject settings) throws Exception {
        run.start(settings);
        provider = run.sdk.driveEngine.engine.gps;
    }

    private void feed(double lat, double lon) throws Exception {
        // Moving the clock on by 1 s before each fix gives each fix a distinct time and lets
        // interval checks see time pass.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix's elapsed time comes from the shadow clock, so it is current when the provider
        // reads it.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(run.locationManager).simulateLocation(fix);
        run.sync();
        run.sync();
    }

    /**
     * Builds a fix with one satellite count and a nonzero bearing. Only the subtype, accuracy and
     * speed change per case, or whatever a case overrides afterwards.
     */
    private static AmapLocation fix(int subType, float accuracy, float speed) {
        AmapLocation location = new AmapLocation("gps", 0, subType);
        location.setLatitude(30);
        location.setLongitude(120);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setBearing(1);
        location.putOptAttr("satelliteCount", 9);
        return location;
    }

    @Test
    public void acceptedFixesReachTheListenerAndAreCountedUntilStopped() throws Exception {
        start(new JSONObject());
        // The stats counts are static and outlive a test, so the check is against this baseline
        // plus one.
        int counted = StatsReporter.counts.getOrDefault(106, 0);
        feed(30.1, 120.1);
        assertEquals(1, run.fixes.size());
        assertEquals(30.1, run.fixes.get(0).getLatitude(), 1e-9);
        assertEquals(2, FixStats.getStatus());
        assertEquals(counted + 1, (int) StatsReporter.counts.get(106));

        run.sdk.removeLocationUpdates();
        run.sync();
        feed(30.2, 120.2);
        // After removeLocationUpdates, a further fix no longer adds to count 106.
        assertEquals(counted + 1, (int) StatsReporter.counts.get(106));
    }

    @Test
    public void forgeryRulesRejectOnlyWhileOffline() throws Exception {
        start(new JSONObject().put("forgery", new JSONObject().put("xiaomi", true).put("common", true)));
        GpsProvider.ForgeryFilter filter = provider.new ForgeryFilter();
        // While a network is up, even a 2000 m fix passes with -1; the rules below apply only once
        // the active network is cleared.
        assertEquals(-1, filter.checkForgery(fix(0, 2000, 0)));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);

        ShadowBuild.setManufacturer("HUAWEI");
        // Under the manufacturer set just above, subtype 768 at 10 m gives code 1.
        assertEquals(1, filter.checkForgery(fix(768, 10, 0)));
        ShadowBuild.setManufacturer("Xiaomi");
        // With the "xiaomi" rule enabled and this manufacturer, a 1000 m fix gives code 2.
        assertEquals(2, filter.checkForgery(fix(0, 1000, 0)));
        ShadowBuild.setManufacturer("vivo");
        AmapLocation vivo = fix(0, 25, 0);
        vivo.putOptAttr("satelliteCount", 31);
        // With this manufacturer, 31 satellites at 25 m gives code 3.
        assertEquals(3, filter.checkForgery(vivo));

        ShadowBuild.setManufacturer("other");
        // Under any other manufacturer the "common" rules apply: subtype 769 gives 4, subtype 771
        // at 1500 m gives 5, and zero satellites with bearing 0 gives 6.
        assertEquals(4, filter.checkForgery(fix(769, 10, 0)));
        assertEquals(5, filter.checkForgery(fix(771, 1500, 0)));
        AmapLocation still = fix(0, 10, 0);
        still.putOptAttr("satelliteCount", 0);
        still.setBearing(0);
        assertEquals(6, filter.checkForgery(still));
        // A repeat of the last accepted fix, not of a rejected one.
        assertEquals(-1, filter.checkForgery(fix(0, 8, 3)));
        // The same fix again gives 7, because the previous call accepted it; the rejected ones
        // before did not count as the last fix.
        assertEquals(7, filter.checkForgery(fix(0, 8, 3)));

        // The no-move filter: the fifth identical repeat of a moving fix is skipped.
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("gnssfilter_nmsize", 3));
        // gnssfilter_nmsize is set before this filter is built. It is a new filter, so it holds no
        // last fix from above. Five identical moving fixes (speed 6) pass, and the sixth gives 8.
        GpsProvider.ForgeryFilter noMove = provider.new ForgeryFilter();
        for (int i = 0; i < 5; i++) {
            assertEquals(-1, noMove.checkForgery(fix(0, 10, 6)));
        }
        assertEquals(8, noMove.checkForgery(fix(0, 10, 6)));
    }

    @Test
    public void hmsLocatorWaitingOutsideItsCitiesIsDoneWithOnStop() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        // The "hms" settings list only city 330100, so with dic 310100 and scene 5 the hmsLocator
        // waits.
        start(new JSONObject().put("rtk_type_sys", "hms").put("hms", new JSONObject().put("city", "330100")));
        run.sdk.setDic("310100");
        run.sdk.setLocationScene(5); // the HMS scene, in a city not listed: it waits for a scene change
        run.sync();
        // The remove comes while the locator is waiting. The later move into the listed city with
        // scene 3 must not start it.
        run.sdk.removeLocationUpdates();
        run.sync();
        run.sdk.setDic("330100");
        run.sdk.setLocationScene(3);
        run.sync();
        assertFalse(provider.hmsLocator.started);
    }

    /**
     * Reflection helper for the private scheduler fields the heartbeat test reads and sets.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The extra of the heartbeat request the network scheduler holds. */
    @SuppressWarnings("unchecked")
    private String sentGpsCache() throws Exception {
        // Finds the request the scheduler's private listeners map holds for the provider's network
        // listener, then reads "gpscache" from its private extras map.
        Object request = ((Map<?, ?>) field(NetworkLocationScheduler.class, "listeners")
                .get(AppContext.locationCache)).get(provider.networkListener);
        return ((Map<String, String>) field(request.getClass(), "extras").get(request)).get("gpscache");
    }

    @Test
    public void heartbeatSendsTheGpsCacheOncePerIntervalAndSpeedsUpWhenFar() throws Exception {
        // Heartbeat intervals are 60000 ms normally and 5000 ms at high frequency; the distance
        // threshold is 2000 (meters, per the comment below).
        start(new JSONObject().put("heartbeat", new JSONObject().put("enable", true)
                .put("default_time", 60000).put("high_frequency", 5000).put("dis_threshold", 2000)));
        // Five minutes on, the first fed fix falls well past any interval since start, so it
        // triggers a send.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // A network fix 10 s old gives no distance.
        AmapLocationNetwork old = new AmapLocationNetwork();
        old.setLatitude(39.95);
        old.setLongitude(116.4);
        // The tick time is in nanoseconds, 10 s before now.
        old.setLocationTickTime((SystemClock.elapsedRealtime() - 10000) * 1000000);
        field(NetworkLocationScheduler.class, "lastLocation").set(AppContext.locationCache, old);
        feed(39.9, 116.4);
        // The cache starts with the fix at six decimals, then 0.0 for the missing distance, then
        // 10.0, matching the fed accuracy.
        assertTrue(sentGpsCache(), sentGpsCache().startsWith("39.900000#116.400000#0.0#10.0#"));
        assertTrue(sentGpsCache(), sentGpsCache().endsWith("#2#0"));
        field(NetworkLocationScheduler.class, "lastLocation").set(AppContext.locationCache, null);
        long sent = provider.lastUpdateTime;
        feed(39.9, 116.4);
        // The second fix comes 1 s later, inside the 60000 ms interval, so nothing is resent and
        // lastUpdateTime stays.
        assertEquals(sent, provider.lastUpdateTime);

        // The reply is 4.5 km from the last fix: the interval becomes the high-frequency one.
        AmapLocationNetwork reply = new AmapLocationNetwork();
        reply.setLatitude(39.86);
        reply.setLongitude(116.4);
        // 0.04° of latitude is about 4.45 km, beyond the 2000 threshold, so the 5000 ms interval
        // is chosen; a reply at the fix's own position brings back 60000.
        provider.networkListener.onNetworkLocation(reply, null);
        assertEquals(5000, provider.currentIntervalMs);
        reply.setLatitude(39.9);
        provider.networkListener.onNetworkLocation(reply, null);
        assertEquals(60000, provider.currentIntervalMs);
        // Removes the repeating heartbeat so it does not outlive the test.
        provider.removeHeartbeat();
    }
}
