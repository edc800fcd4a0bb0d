/*
 * Tests SystemSensorProvider on Robolectric's sensor shadows. Continuous sensor events should
 * reach a callback through a platform listener bound to a handler. Other checks cover sensor
 * lookup and the azimuth computed from gravity and magnetic vectors. Trigger events are delivered
 * by calling the provider's stored adapter directly. setUp registers only a light sensor, which
 * lookups and registrations rely on.
 */
package app.location.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.looper.LooperHolder;
import app.sensor.SensorEventCallback;
import app.sensor.TriggerEventCallback;

@RunWith(RobolectricTestRunner.class)
public class SystemSensorProviderTest {
    private SensorManager sensorManager;
    private Sensor light;

    @Before
    public void setUp() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // Only the light sensor is added, so lookups for any other type find nothing.
        shadowOf(sensorManager).addSensor(light);
    }

    @Test
    public void listenerGetsEventsOnTheGivenHandler() {
        SystemSensorProvider provider = new SystemSensorProvider();
        List<float[]> values = new ArrayList<>();
        SensorEventCallback callback = new SensorEventCallback() {
            // The assertions run inside the callback, so a wrong type or timestamp fails the test
            // during delivery.
            @Override public void onSensorChanged(int type, int accuracy, long timestampNs, float[] v) {
                assertEquals(Sensor.TYPE_LIGHT, type);
                assertEquals(7L, timestampNs);
                values.add(v);
            }
            @Override public void onAccuracyChanged(int type, int accuracy) { }
        };
        // A holder whose handler is not an android Handler is refused.
        assertFalse(provider.registerListener(callback, Sensor.TYPE_LIGHT, 0, 0, null));
        // The handler comes from AppContext.handlerFactory on the main looper, the form the
        // provider accepts.
        assertTrue(provider.registerListener(callback, Sensor.TYPE_LIGHT, 0, 0,
                AppContext.handlerFactory.createHandler(new LooperHolder(Looper.getMainLooper()), null)));

        // The event carries timestamp 7 and a single value of 120, both checked in the callback.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setTimestamp(7).setValues(new float[] {120f}).build());
        assertArrayEquals(new float[] {120f}, values.get(0), 0f);

        provider.unregisterSensorListener(callback, Sensor.TYPE_LIGHT);
        // sensorListeners maps each callback to the platform listener the provider made for it;
        // after unregistering, that listener is no longer attached to the light sensor.
        assertFalse(shadowOf(sensorManager).hasListener(provider.sensorListeners.get(callback), light));
    }

    @Test
    public void sensorInfoAndAzimuth() {
        SystemSensorProvider provider = new SystemSensorProvider();
        assertEquals(Sensor.TYPE_LIGHT, provider.getSensorInfo(Sensor.TYPE_LIGHT).type);
        // No pressure sensor was added, so its info is null rather than an empty object.
        assertNull(provider.getSensorInfo(Sensor.TYPE_PRESSURE));
        float[] gravity = {0f, 0f, 9.8f};
        // Lying flat with the field's horizontal part along +y: the top points north.
        assertEquals(0f, provider.getAzimuth(gravity, new float[] {0f, 20f, -40f}), 0.01f);
        // With the horizontal field along +x instead, the result is -90 degrees; negative angles
        // are returned as they are.
        assertEquals(-90f, provider.getAzimuth(gravity, new float[] {20f, 0f, -40f}), 0.01f);
        assertFalse(provider.isSensorSupported());
    }

    @Test
    public void triggerEventsReachTheirCallback() {
        SystemSensorProvider provider = new SystemSensorProvider();
        List<Long> timestamps = new ArrayList<>();
        // The callback records type plus timestamp as one long: TYPE_SIGNIFICANT_MOTION is 17, so
        // a timestamp of 100 gives 117.
        TriggerEventCallback callback = (type, timestampNs, v) -> timestamps.add(type + timestampNs);
        // Robolectric has no trigger sensors, so the event is handed to the registered adapter.
        provider.requestTriggerSensor(callback, Sensor.TYPE_SIGNIFICANT_MOTION);
        // The TriggerEvent is built by reflection with a value array of length 1, and its sensor
        // and timestamp are then set by hand.
        TriggerEvent event = ReflectionHelpers.callConstructor(TriggerEvent.class,
                ReflectionHelpers.ClassParameter.from(int.class, 1));
        event.sensor = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        event.timestamp = 100;
        // triggerListeners maps the callback to the adapter the provider registered, and the test
        // calls that adapter directly.
        provider.triggerListeners.get(callback).onTrigger(event);
        assertEquals(Long.valueOf(Sensor.TYPE_SIGNIFICANT_MOTION + 100), timestamps.get(0));
        // Cancelling with a callback that was never requested returns false.
        assertFalse(provider.cancelTriggerSensor((type, timestampNs, v) -> { }, Sensor.TYPE_SIGNIFICANT_MOTION));
    }
}
