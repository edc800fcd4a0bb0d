package app.sensor;

/**
 * Receives sensor events and accuracy changes.
 */
public interface SensorEventCallback {
    void onSensorChanged(int sensorType, int accuracy, long timestampNs, float[] values);

    void onAccuracyChanged(int sensorType, int accuracy);
}
