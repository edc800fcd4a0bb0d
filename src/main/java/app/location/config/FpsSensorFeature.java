/*
 * Starts a dedicated looper thread on first init. While collecting, it caches the latest light and
 * pressure readings and the latest GNSS satellite list, each stamped with monotonic time.
 * fillFpsFeatures copies into an AmapFps only values updated within the last 1.5 s, plus counts of
 * satellites above two cn0 thresholds. Callers must run init and wait for initialized before
 * startCollecting has any effect. release quits the thread so a later init can build a new one.
 */
package app.location.config;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import app.device.AppContext;
import app.log.Logger;
import app.sensor.SensorEventCallback;
import handler.MessageHandler;
import handler.LooperHandle;
import handler.ThreadCallback;
import handler.ThreadHolder;
import app.location.api.StatusCallback;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.sensor.AmapSensor;

public class FpsSensorFeature {

    /**
     * Double-checked locking on the volatile instance, so at most one object is created across
     * threads.
     */
    public static FpsSensorFeature getInstance() {
        if (instance == null) {
            synchronized (FpsSensorFeature.class) {
                if (instance == null) {
                    instance = new FpsSensorFeature();
                }
            }
        }
        return instance;
    }

    public static volatile FpsSensorFeature instance;

    /**
     * Set only on the new thread once handler exists. Until then startCollecting and
     * stopCollecting return at once.
     */
    public volatile boolean initialized;
    public MessageHandler handler;

    /**
     * A time of 0 means no reading yet, and isRecent treats it as stale.
     */
    public float pressureValue;
    public long pressureTime;
    public float lightValue;
    public long lightTime;

    public boolean collecting;
    public ThreadHolder task;

    /**
     * Returns without a thread when the device has neither a light nor a pressure sensor.
     * initialized then stays false, so collecting never starts.
     */
    public void init() {
        if (initialized) {
            return;
        }
        AmapSensor sensorLight = AppContext.services.getSensors().getSensorInfo(Sensor.TYPE_LIGHT);
        AmapSensor sensorPressure = AppContext.services.getSensors().getSensorInfo(Sensor.TYPE_PRESSURE);
        if (sensorLight == null && sensorPressure == null) {
            return;
        }

        // Calling this again while the thread is still starting does not create a second thread.
        // After release, task is null, so a new thread is created.
        if (task != null) {
            // do nothing
        } else {
            // The handler is built on the new thread's looper inside onLooperReady, so the GNSS
            // and sensor callbacks registered with it run on that thread.
            task = AppContext.cacheFactory.createThread("fpsSensor", 10, new ThreadCallback() {
                @Override
                public void onLooperReady(LooperHandle config) {
                    handler = AppContext.cacheFactory.createHandler(config, null);
                    initialized = true;
                    Logger.info("FpsSensorFeatureManager", "fps sensor init");
                }
            });
            task.start();
        }
    }

    public boolean isCollecting() {
        return this.collecting;
    }

    public void startCollecting() {
        if (!initialized || this.collecting) {
            return;
        }
        // collecting is set before registering, so even after a failed registration stopCollecting
        // will still try to unregister.
        collecting = true;
        try {
            AppContext.services.getGnss().registerStatusCallback(satelliteListener, handler.getLooper());
            // The GNSS status callback is always registered. The light and pressure listeners are
            // added only when the feature flag is on.
            if (!FeatureFlags.fpsSensorEnabled) {
                return;
            }
            if (hasSensor(Sensor.TYPE_LIGHT)) {
                AppContext.services.getSensors().registerListener(sensorListener, Sensor.TYPE_LIGHT,
                        SensorManager.SENSOR_DELAY_NORMAL, 0, handler);
            }
            if (hasSensor(Sensor.TYPE_PRESSURE)) {
                AppContext.services.getSensors().registerListener(sensorListener, Sensor.TYPE_PRESSURE,
                        SensorManager.SENSOR_DELAY_NORMAL, 0, handler);
            }
        } catch (Exception e) {
            Logger.error("FpsSensorFeatureManager", e);
        }
    }

    public void stopCollecting() {
        if (!initialized || !collecting) {
            return;
        }
        collecting = false;
        try {
            AppContext.services.getGnss().unregisterStatusCallback(satelliteListener);
            if (FeatureFlags.fpsSensorEnabled) {
                if (hasSensor(Sensor.TYPE_LIGHT)) {
                    AppContext.services.getSensors().unregisterSensorListener(sensorListener, Sensor.TYPE_LIGHT);
                }
                if (hasSensor(Sensor.TYPE_PRESSURE)) {
                    AppContext.services.getSensors().unregisterSensorListener(sensorListener, Sensor.TYPE_PRESSURE);
                }
            }
            if (handler != null) {
                // Drops any sensor or GNSS work still queued on the collection thread.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            Logger.error("FpsSensorFeatureManager", e);
        }
    }

    /**
     * stopCollecting runs first, while handler and initialized are still valid. Clearing
     * initialized makes startCollecting refuse until a new init finishes.
     */
    public void release() {
        stopCollecting();
        try {
            if (task != null) {
                task.quitLooper();
                task = null;
            }
            if (handler != null) {
                handler = null;
            }
        } catch (Exception e) {
            Logger.error("FpsSensorFeatureManager", e);
        }
        initialized = false;
        Logger.info("FpsSensorFeatureManager", "fps sensor stop");
    }

    /**
     * Each output is zeroed first, so a reused AmapFps never keeps stale numbers. Example: a
     * pressure read 2 s ago gives 0, and one read 1 s ago is copied.
     */
    public void fillFpsFeatures(AmapFps amapFps) {
        amapFps.pressureSensorValue = 0f;
        amapFps.lightSensorValue = 0f;
        amapFps.cn0Count[0] = 0;
        amapFps.cn0Count[1] = 0;

        if (isRecent(pressureTime, 1500)) {
            amapFps.pressureSensorValue = pressureValue;
        }
        if (isRecent(lightTime, 1500)) {
            amapFps.lightSensorValue = lightValue;
        }

        try {
            amapFps.cn0Count[0] = getCn0Count(0, 1500);
            // cn0Count[0] counts satellites with cn0 above 0 and cn0Count[1] those above 20, both
            // from a list received within 1.5 s.
            amapFps.cn0Count[1] = getCn0Count(20, 1500);
        } catch (Exception e) {
            Logger.error("FpsSensorFeatureManager", e);
        }
    }

    public final void updateLightValue(float lightV) {
        lightValue = lightV;
        lightTime = AppContext.MonotonicClock.now();
    }

    public final void updatePressureValue(float v) {
        // Pressure readings are capped at 10000 before caching.
        if (v > 10000f) {
            v = 10000f;
        }
        pressureValue = v;
        pressureTime = AppContext.MonotonicClock.now();
    }

    public final boolean hasSensor(final int type) {
        return AppContext.services.getSensors().getSensorInfo(type) != null;
    }

    /**
     * Uses the absolute difference from now. Example: now 5000 and time 3600 give 1400, which is
     * within 1500, so the result is true.
     */
    public final boolean isRecent(long time, int withInMs) {
        if (time <= 0) {
            return false;
        }
        if (Math.abs(AppContext.MonotonicClock.now() - time) > withInMs) {
            return false;
        }
        return true;
    }

    public volatile List<AmapSatellite> satellites;
    public volatile long satelliteTime;

    /** Satellites of the last status within windowMs whose cn0 is above minCn0. */
    public final int getCn0Count(int minCn0, int windowMs) {
        // The volatile list is read once into a local, so the loop sees one list even if the
        // callback replaces it meanwhile.
        List<AmapSatellite> last = satellites;
        int count = 0;
        if (last != null && isRecent(satelliteTime, windowMs)) {
            for (AmapSatellite satellite : last) {
                if (satellite.getCn0() > minCn0) {
                    count++;
                }
            }
        }
        return count;
    }

    public StatusCallback satelliteListener = new StatusCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onFirstFix(int ttffMs) {
        }

        @Override
        public void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> list) {
            // The list is stored as received and stamped, replacing the previous one.
            satellites = list;
            satelliteTime = AppContext.MonotonicClock.now();
        }
    };

    public SensorEventCallback sensorListener = new SensorEventCallback() {
        @Override
        public void onSensorChanged(int sensorType, int accuracy, long timestamp, float[] values) {
            switch (sensorType) {
                case Sensor.TYPE_LIGHT:
                    // For Android light and pressure sensors, values[0] holds the reading (lux and
                    // hPa).
                    updateLightValue(values[0]);
                    break;
                case Sensor.TYPE_PRESSURE:
                    updatePressureValue(values[0]);
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(int sensorType, int accuracy) {
        }
    };

}
