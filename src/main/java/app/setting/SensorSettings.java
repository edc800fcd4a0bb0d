package app.setting;

/**
 * The sensor settings a location request carries (LocationParams.sensorConfig).
 */
public class SensorSettings {
}
