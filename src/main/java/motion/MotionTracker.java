package motion;

import android.hardware.Sensor;

import app.device.AppContext;
import app.sensor.SensorEventCallback;

/**
 * Tells whether the device moves: while started, each accelerometer sample whose magnitude is more
 * than 1 m/s² off gravity marks it moving, and one within that marks it still.
 */
public class MotionTracker implements SensorEventCallback {
    private static final MotionTracker INSTANCE = new MotionTracker();

    public volatile boolean running;
    public volatile boolean moving;

    public static MotionTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start() {
        if (!running) {
            running = AppContext.services.getSensors().registerListener(this, Sensor.TYPE_ACCELEROMETER,
                    200000, 0, AppContext.threads.createHandler(AppContext.workerLooper, null));
        }
    }

    public synchronized void stop() {
        if (running) {
            AppContext.services.getSensors().unregisterSensorListener(this, Sensor.TYPE_ACCELEROMETER);
            running = false;
        }
    }

    @Override
    public void onSensorChanged(int sensorType, int accuracy, long timestampNs, float[] values) {
        double g = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        moving = Math.abs(g - 9.80665) > 1;
    }

    @Override
    public void onAccuracyChanged(int sensorType, int accuracy) {
    }
}
