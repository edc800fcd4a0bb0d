/*
 * Tests a detector that runs a configured list of strategies on each location request and returns
 * a ResultInfo with a code, the deciding strategy type, a confidence and a message. The config
 * stored under VALoc picks strategies with 'stagy' and package names with 'apps'. Each test builds
 * a fresh instance through the private constructor. Strategies run in the listed order and the
 * first that flags decides the result. The sensor strategy answers later through the callback, and
 * stopLocating cancels it.
 */
package location.discern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.amap.location.type.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.constants2.ResultInfo;
import app.device.AppContext;
import app.looper.LooperHolder;
import app.prefs.Preferences;

@RunWith(RobolectricTestRunner.class)
public class LocationDiscernTest {
    /**
     * Strategy 15 reports "no self" until this package is installed. Strategies 14, 21 and 29
     * compare its UID with the processes and packages set up in the tests.
     */
    private static final String TARGET = "com.autonavi.minimap";

    private Application app;
    /**
     * Holds the results passed to the callback; the sensor strategy's later answer lands here.
     */
    private final List<ResultInfo> delivered = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
    }

    /** A fresh detector on the given "VALoc" config; the singleton reads it only once. */
    private LocationDiscern discern(String config) throws Exception {
        Preferences.putString("VALoc", config);
        Constructor<LocationDiscern> constructor = LocationDiscern.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private ResultInfo request(LocationDiscern discern) {
        return discern.requestLocation(new Location("gps", 1, 0), delivered::add);
    }

    private static void assertResult(int code, int type, String msg, ResultInfo result) {
        assertEquals(code, result.code);
        assertEquals(type, result.discernType);
        // Codes 1 to 3 carry confidence 100. Every other code, such as 0, the pending 9, 8 or the
        // negative errors, carries 0.
        assertEquals(code >= 1 && code <= 3 ? 100 : 0, result.confidence);
        assertEquals(msg, result.msg);
    }

    private void installTarget(int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TARGET;
        info.applicationInfo.uid = uid;
        // Installing through the shadow makes the package visible to the package manager queries
        // the detector makes.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void diagnosisTypeAndForeignNetworkProviderAreFlagged() throws Exception {
        Location location = new Location("gps", 1, 0);
        // With no diagnosis type, strategy 11 passes with code 0; after setDiagnosisType(2) it
        // flags with type 11.
        assertResult(0, 0, "", discern("{stagy:'11'}").requestLocation(location, null));
        location.setDiagnosisType(2);
        assertResult(1, 11, "", discern("{stagy:'11'}").requestLocation(location, null));

        LocationDiscern network = discern("{stagy:'12'}");
        android.location.Location fix = new android.location.Location("gps");
        // Strategy 12 reads the last known network-provider fix. It flags only once fine location
        // permission is granted, and stops flagging once that fix's own provider is "network".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("network", fix);
        assertResult(0, 0, "", request(network));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertResult(1, 12, "", request(network));
        fix.setProvider("network");
        assertResult(0, 0, "", request(network));
    }

    @Test
    public void listedAppAndMissingTargetAreFlaggedFirstStrategyWinning() throws Exception {
        LocationDiscern discern = discern("{stagy:'15,13',apps:'io.fake.gps,io.other'}");
        // 15 runs before 13 and flags while the target package is missing, even after a listed app
        // is installed.
        assertResult(1, 15, "no self", request(discern));
        PackageInfo listed = new PackageInfo();
        listed.packageName = "io.other";
        shadowOf(app.getPackageManager()).installPackage(listed);
        assertResult(1, 15, "no self", request(discern));
        installTarget(Process.myUid());
        // With the target installed, 15 passes and 13 names the installed listed app. A list
        // holding only the uninstalled io.fake.gps passes.
        assertResult(1, 13, "io.other", request(discern));
        assertResult(0, 0, "", request(discern("{stagy:'13',apps:'io.fake.gps'}")));
    }

    @Test
    public void foreignPackageOrProcessInTheUidAndForeignTargetUidAreFlagged() throws Exception {
        int uid = Process.myUid();
        LocationDiscern discern = discern("{stagy:'14,21,29'}");
        installTarget(uid);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, TARGET);
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(TARGET + ":loc", 1, null);
        own.uid = uid;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("io.host", 2, null);
        other.uid = uid + 1;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Arrays.asList(own, other));
        // The target is under the own UID and is that UID's only package, and the foreign process
        // has another UID, so all three strategies pass.
        assertResult(0, 0, "", request(discern));

        installTarget(uid + 1);
        // Reinstalling the target under another UID trips 29, which gives code 2.
        assertResult(2, 29, "", request(discern));
        other.uid = uid;
        // With the foreign process moved into the own UID, 21 flags with its process name, and
        // since 21 runs before 29, it decides.
        assertResult(2, 21, "io.host", request(discern));
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, TARGET, "io.host");
        // Adding io.host to the own UID's packages trips 14, the first strategy in the list.
        assertResult(1, 14, "io.host", request(discern));
    }

    @Test
    public void sensorCheckAsksForTheDelayedResultDeliveredAfterTheInterval() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        LocationDiscern discern = discern("{stagy:'31',time:2}");
        // With no accelerometer present, strategy 31 passes at once with code 0.
        assertResult(0, 0, "", request(discern));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(sensor);

        // With a sensor present, the request returns 9 and registers a listener; the real answer
        // reaches delivered after the 2 s the test idles.
        assertResult(9, 31, "", request(discern));
        for (int i = 0; i < 3; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {0f, 0f, 9.81f}).build());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Three identical readings give code 3 with message "sensor:3", and the listener is gone
        // once the answer is out.
        assertResult(3, 31, "sensor:3", delivered.remove(0));
        assertTrue(shadowOf(manager).getListeners().isEmpty());

        assertResult(9, 31, "", request(discern));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // No readings in the window give code 8.
        assertResult(8, 31, "", delivered.remove(0));

        request(discern);
        for (int i = 0; i < 3; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[] {0f, 0.01f * i, 9.81f}).build());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Readings that vary slightly give code 0.
        assertResult(0, 0, "", delivered.remove(0));
    }

    @Test
    public void stopLocatingStopsTheStrategiesAndDropsTheDelayedResult() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        LocationDiscern discern = discern("{stagy:'31'}");
        request(discern);
        assertFalse(shadowOf(manager).getListeners().isEmpty());
        // stopLocating unregisters the sensor listener, and idling 10 s afterwards delivers
        // nothing.
        discern.stopLocating();
        assertTrue(shadowOf(manager).getListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(delivered.isEmpty());
    }

    @Test
    public void disabledOrEmptyConfigGivesMinusOneAndNullLocationMinusTwo() throws Exception {
        // enable:0 and an unknown strategy id both give -1 "cloud error". A null location gives -2
        // even with an empty config.
        assertResult(-1, 0, "cloud error", request(discern("{enable:0}")));
        assertResult(-1, 0, "cloud error", request(discern("{stagy:'99'}")));
        assertResult(-2, 0, "", discern("").requestLocation(null, delivered::add));
    }
}
