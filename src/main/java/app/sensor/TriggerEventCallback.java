package app.sensor;

/**
 * Receives one trigger sensor event.
 */
public interface TriggerEventCallback {
    void onTrigger(int sensorType, long timestampNs, float[] values);
}
