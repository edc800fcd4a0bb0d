/*
 * Checks the light, pressure and satellite cn0 features that FpsSensorFeature fills into an FPS
 * bean, while the SDK is started through GnssSdk so that its GNSS-loss monitor runs alongside.
 * Sensor and GNSS status events are sent through Robolectric shadows and the features are polled
 * until filled. The clock is then moved past the freshness limit, and finally the sampling
 * thread's init is called twice to check it starts only one thread.
 */
package app.location.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;

import com.amap.location.support.bean.AmapFps;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import app.stats.StatsReporter;
import handler.ThreadHolder;
import location.gnss.GnssSdk;

/** The FPS features of the network requests, as the SDK collects them once started. */
@RunWith(RobolectricTestRunner.class)
public class FpsSensorFeatureTest {
    /**
     * The started SDK harness; tearDown stops it so its threads do not carry into other tests.
     */
    final GnssSdk run = new GnssSdk();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void freshLightPressureAndCn0CountsAlsoWhileTheGnssLossMonitorRuns() throws Exception {
        SensorManager sensors = run.app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(pressure);
        // An earlier run may have left this record, which would end the wait below at once.
        StatsReporter.records.remove(110133);
        run.start(new JSONObject());
        // GNSS requested and no fix: the heartbeat starts the GNSS-loss monitor, which records
        run.await("a GNSS-loss record", () -> StatsReporter.records.containsKey(110133));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[] {120f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[] {12000f}).build());
        // Three satellites with cn0 30, 15 and 0, only the first used in a fix, give the cn0
        // counts {2, 1} that are read back below.
        shadowOf(run.locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 40f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 15f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 0f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .build());
        AmapFps fps = new AmapFps();
        // The test polls until both the pressure value and the first cn0 count are non-zero, since
        // the events reach the feature asynchronously.
        run.await("the readings", Duration.ZERO, () -> {
            FpsSensorFeature.getInstance().fillFpsFeatures(fps);
            return fps.pressureSensorValue != 0 && fps.cn0Count[0] != 0;
        });
        assertEquals(120f, fps.lightSensorValue, 0f);
        // The pressure reading of 12000 sent above comes back as 10000.
        assertEquals(10000f, fps.pressureSensorValue, 0f);
        assertArrayEquals(new int[] {2, 1}, fps.cn0Count);

        // Readings older than 1.5 s are left out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
        FpsSensorFeature.getInstance().fillFpsFeatures(fps);
        assertEquals(0f, fps.lightSensorValue + fps.pressureSensorValue, 0f);
        assertArrayEquals(new int[] {0, 0}, fps.cn0Count);

        // A second init while the sampling thread still starts makes no second thread.
        FpsSensorFeature feature = FpsSensorFeature.getInstance();
        // release followed by init starts a new sampling thread; the second init, made while task
        // is still that starting thread, must keep it.
        feature.release();
        feature.init();
        ThreadHolder starting = feature.task;
        feature.init();
        assertSame(starting, feature.task);
    }
}
