package location.gnss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.sdk.api.AutoNaviLocationParam;
import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.guard.LocationGuarder;
import app.location2.LocationConnectListener;
import app.location2.LocationServiceImpl;
import app.scene.DataReporter;
import callback.LocationCallback;

/** The SDK as the host runs it, with GNSS fixes and satellites fed through the shadows. */
public class GnssSdk {
    public final List<AmapLocation> fixes = new CopyOnWriteArrayList<>();
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager = app.getSystemService(LocationManager.class);
    public LocationServiceImpl sdk;

    /** Starts the SDK under the cloud settings and requests main updates, GNSS among them. */
    public void start(JSONObject settings) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        AppContext.setAppContext(app);
        ConfigProvider.ConfigStore.instance = null; // only these cloud settings
        ConfigProvider.getInstance().update(settings.put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("domainpairs", "aps.example_127.0.0.1:1")));
        LocationServiceImpl.instance = null;
        LocationGuarder.instance = null;
        DataReporter.callbacks.clear(); // those of SDKs started before, in other tests
        sdk = LocationServiceImpl.getInstance();
        CountDownLatch connected = new CountDownLatch(1);
        sdk.init(app, new AutoNaviLocationParam(), new LocationConnectListener() {
            @Override public void onConnected() { connected.countDown(); }
            @Override public void onDataReport(String type, long start, long end, byte[] data) { reports.add(type); }
        });
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        sdk.updateLocationMatch(null); // no road match yet
        request();
    }

    public void request() throws Exception {
        sdk.requestLocationUpdates(2, 1000, 0, false, new LocationCallback("main") {
            @Override public void onLocationChanged(AmapLocation location) { fixes.add(location); }
            @Override public void onExtraLocation(AmapLocation location) { fixes.add(location); }
        });
        sync();
    }

    public void stop() throws Exception {
        sdk.setLocationScene(0);
        sdk.updateLocationMatch(null);
        sdk.removeLocationUpdates();
        sync();
        // The worker thread stays: the system providers that AppContext keeps for the process run on it.
        ConfigProvider.ConfigStore.instance = null;
    }

    /** Waits until the work thread has run what was posted before, twice for what that posts. */
    public void sync() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            sdk.workHandler.post(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Moves the clock on a second at a time until the condition holds. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, Duration.ofSeconds(1), condition);
    }

    /** Moves the clock on by step, letting the work thread run what falls due, until the condition holds. */
    public void await(String what, Duration step, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            later(step);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    public void later(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        sync();
    }

    public AmapLocation gnss(double lat, float accuracy) throws InterruptedException {
        int before = fixes.size();
        later(Duration.ofSeconds(1)); // the engine takes one fix a second
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(116.4);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        sync();
        await("a fix", () -> fixes.size() > before);
        return fixes.get(fixes.size() - 1);
    }

    /** count satellites at cn0 dB-Hz, those above 30 used in the fix. */
    public void satellites(int count, float cn0) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        for (int i = 1; i <= count; i++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, cn0, 45, 90, true, true, cn0 > 30, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(status.build());
    }
}
