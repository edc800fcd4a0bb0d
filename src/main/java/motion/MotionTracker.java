/*
 * Holds one shared instance that registers itself for accelerometer events on the worker looper
 * and unregisters on stop. Its sample callbacks do nothing, so only the registration matters.
 */
package motion;

import android.hardware.Sensor;

import app.device.AppContext;
import app.sensor.SensorEventCallback;

/**
 * Keeps the accelerometer registered while started; nothing in the SDK reads its samples.
 */
public class MotionTracker implements SensorEventCallback {
    private static final MotionTracker INSTANCE = new MotionTracker();

    public volatile boolean running;

    public static MotionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (!running) {
            // running takes the registration's result, so a failed registration leaves it false
            // and a later start() tries again.
            running = AppContext.services.getSensors().registerListener(this, Sensor.TYPE_ACCELEROMETER,
                    200000, 0, AppContext.threads.createHandler(AppContext.workerLooper, null));
        }
    }

    public synchronized void stop() {
        if (running) {
            AppContext.services.getSensors().unregisterSensorListener(this, Sensor.TYPE_ACCELEROMETER);
            // Cleared only after unregistering; the synchronized start and stop keep this pair and
            // the check above from interleaving.
            running = false;
        }
    }

    @Override
    public void onSensorChanged(int sensorType, int accuracy, long timestampNs, float[] values) {
    }

    @Override
    public void onAccuracyChanged(int sensorType, int accuracy) {
    }
}
