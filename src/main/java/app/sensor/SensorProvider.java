package app.sensor;

import com.amap.location.support.bean.sensor.AmapSensor;

import handler.MessageHandler;

/**
 * The system sensor provider: listeners, trigger sensors, sensor info and azimuth.
 */
public interface SensorProvider {
    AmapSensor getSensorInfo(int sensorType);

    float getAzimuth(float[] gravity, float[] geomagnetic);

    boolean registerListener(SensorEventCallback listener, int sensorType, int samplingPeriodUs,
                             int maxReportLatencyUs, MessageHandler handler);

    void unregisterListener(SensorEventCallback listener);

    void unregisterSensorListener(SensorEventCallback listener, int sensorType);

    boolean requestTriggerSensor(TriggerEventCallback listener, int sensorType);

    boolean cancelTriggerSensor(TriggerEventCallback listener, int sensorType);

    boolean isSensorSupported();
}
