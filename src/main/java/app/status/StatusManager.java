package app.status;

import app.setting.SensorSettings;

/**
 * The SDK's location status: whether the drive engine started, its request mode (0 stopped,
 * 2 requested from the foreground) and the sensor settings the host gave last.
 */
public class StatusManager {
    private static final StatusManager INSTANCE = new StatusManager();

    public volatile boolean started;
    public volatile int mode;
    public volatile SensorSettings sensorConfig;

    public static StatusManager getInstance() {
        return INSTANCE;
    }

    public void start() {
        started = true;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void registerSensor(SensorSettings config) {
        sensorConfig = config;
    }
}
