package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.location.type.location.Location;

import java.util.Arrays;

import app.constants2.ResultInfo;
import app.device.AppContext;
import handler.ScanConfig;
import location.discern.LocationStrategy;

/**
 * A real accelerometer never reports the same reading twice in a row for long; one that does is a
 * software sensor. Until it has listened (from start() on env's looper) and has two readings, the
 * check asks for the delayed result with code 9. Without an accelerometer the result carries only
 * a message.
 */
public class SensorStrategy extends LocationStrategy implements SensorEventListener {

    private float[] firstValues;
    private volatile int samples;
    private volatile boolean varied;

    public SensorStrategy(ScanConfig env, int typeCode, int sourceCode) {
        super(env, typeCode, sourceCode);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) AppContext.getAppContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onStart() {
        firstValues = null;
        samples = 0;
        varied = false;
        SensorManager manager = sensorManager();
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler((Looper) env.getLooperObject()));
        }
    }

    @Override
    public void onStop() {
        sensorManager().unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (firstValues == null) {
            firstValues = event.values.clone();
        } else if (!Arrays.equals(firstValues, event.values)) {
            varied = true;
        }
        samples++;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public ResultInfo locate(Location location) {
        ResultInfo resultInfo = new ResultInfo();
        if (sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            resultInfo.msg = "va: no sensor";
        } else if (!running || samples < 2) {
            resultInfo.code = 9;
            resultInfo.discernType = sourceCode;
        } else if (!varied) {
            fillResult(resultInfo, 100, "sensor:" + samples);
        }
        return resultInfo;
    }
}
