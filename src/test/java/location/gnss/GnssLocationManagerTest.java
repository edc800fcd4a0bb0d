package location.gnss;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.location2.LocationServiceImpl;
import app.location2.SdkHost;
import app.stats.StatsReporter;
import callback.LocationCallback;

@RunWith(RobolectricTestRunner.class)
public class GnssLocationManagerTest {
    private final LooperHolder main = new LooperHolder(Looper.getMainLooper());
    private final List<String> got = new ArrayList<>();
    private LocationManager locationManager;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = main;
        AppContext.providerFactory = new ProviderFactory();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
    }

    private LocationCallback callback(String name, long minTime, double minDistance, boolean needFix) {
        LocationCallback callback = new LocationCallback(name) {
            @Override
            public void onLocationChanged(AmapLocation location) {
                got.add(name + location.getLatitude());
            }
        };
        callback.setMinTime(minTime);
        callback.setMinDistance(minDistance);
        callback.setNeedFix(needFix);
        return callback;
    }

    private void feed(double lat) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(120);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneRequestWithTheSmallestValuesAndDeliveryPerCallback() throws Exception {
        GnssLocationManager manager = new GnssLocationManager("gps");
        LocationCallback slow = callback("slow", 5000, 100, true);
        LocationCallback fast = callback("fast", 1000, 0, false);
        manager.addListener(slow, main);
        manager.addListener(fast, main);
        assertTrue(manager.isStarted());
        assertEquals(1000, manager.minTimeMs);
        assertEquals(0, manager.minDistance, 0);
        assertEquals(1, shadowOf(locationManager).getLocationRequests("gps").size());

        feed(30);
        feed(30.0001);
        AmapLocation diagnosed = new AmapLocation("gps", 0, 0);
        diagnosed.setLatitude(31);
        diagnosed.setDiagnosisType(1);
        manager.requestListener.onLocation(diagnosed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("slow30.0", "fast30.0", "fast30.0001", "fast31.0"), got);

        manager.removeListener(slow);
        manager.removeListener(fast);
        assertFalse(manager.isStarted());
        assertEquals(0, shadowOf(locationManager).getLocationRequests("gps").size());
    }

    private void switchGps(boolean on) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int count(int id) {
        return StatsReporter.counts.getOrDefault(id, 0);
    }

    /** The host hands on a road match. */
    private static void roadMatch(LocationServiceImpl sdk) throws InterruptedException {
        sdk.updateLocationMatch(new LocationMatch());
        SdkHost.sync(sdk);
    }

    @Test
    public void gpsRestartsAfterNoFixForTheLostTimeAndWhenTurnedOnAgain() throws Exception {
        // The host has started the SDK and set a drive scene.
        LocationServiceImpl sdk = SdkHost.init();
        sdk.setLocationScene(5);
        SdkHost.sync(sdk);
        setUp();
        JSONObject saved = ConfigProvider.ConfigStore.getInstance().config;
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("gllt", 5000).put("gnssReset", true));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        GnssLocationManager manager = new GnssLocationManager("gps");
        LocationCallback callback = callback("a", 1000, 0, false);
        manager.addListener(callback, main);
        int restarts = count(100769);
        int fixesAfterRestart = count(100770);
        roadMatch(sdk);
        assertEquals(restarts, count(100769));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        roadMatch(sdk);
        assertEquals(restarts + 1, count(100769));
        feed(30);
        assertEquals(fixesAfterRestart + 1, count(100770));

        // GPS turned off and on again restarts it: the registration is removed and made again.
        int removals = StatsReporter.records.get(110143).size();
        switchGps(false);
        assertEquals(removals, StatsReporter.records.get(110143).size());
        switchGps(true);
        assertTrue(StatsReporter.records.get(110143).size() > removals);
        sdk.setLocationScene(0);
        SdkHost.sync(sdk);
        sdk.workThread.quitSafely();
        manager.removeListener(callback);
        ConfigProvider.ConfigStore.getInstance().setConfig(saved);
    }
}
