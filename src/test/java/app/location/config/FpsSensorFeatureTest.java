package app.location.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.location.support.bean.AmapFps;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class FpsSensorFeatureTest {

    @Test
    public void fillsFreshLightPressureAndCn0Counts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(pressure);

        FpsSensorFeature feature = FpsSensorFeature.getInstance();
        feature.init();
        for (int i = 0; i < 250 && !feature.initialized; i++) {
            Thread.sleep(20);
        }
        feature.startCollecting();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[] {120f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pressure).setValues(new float[] {12000f}).build());
        shadowOf(app.getSystemService(LocationManager.class)).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 40f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 15f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 0f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .build());
        AmapFps fps = new AmapFps();
        for (int i = 0; i < 250 && fps.pressureSensorValue == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            feature.fillFpsFeatures(fps);
        }
        assertEquals(120f, fps.lightSensorValue, 0f);
        assertEquals(10000f, fps.pressureSensorValue, 0f);
        assertArrayEquals(new int[] {2, 1}, fps.cn0Count);

        // Readings older than 1.5 s are left out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
        feature.fillFpsFeatures(fps);
        assertEquals(0f, fps.lightSensorValue + fps.pressureSensorValue, 0f);
        assertArrayEquals(new int[] {0, 0}, fps.cn0Count);
        feature.release();
    }
}
