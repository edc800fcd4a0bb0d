package sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.location.type.location.Location;

import java.util.Arrays;

import app.constants2.ResultInfo;
import handler.LooperHandle;
import location.discern.LocationStrategy;
import util.SystemServices;

/**
 * A real accelerometer's readings always vary a little; one that repeats the same values for the
 * whole interval is a software sensor, and is flagged. Until it has listened (from start(), on
 * env's looper) and has two readings, the check asks for the delayed result with code 9. Without
 * an accelerometer the result carries only a message.
 */
public class SensorStrategy extends LocationStrategy implements SensorEventListener {

    private float[] firstValues;
    private volatile int samples;
    private volatile boolean varied;

    public SensorStrategy(LooperHandle env, int typeCode, int sourceCode) {
        super(env, typeCode, sourceCode);
    }

    @Override
    public void onStart() {
        firstValues = null;
        samples = 0;
        varied = false;
        SensorManager manager = SystemServices.getSensorManager();
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, new Handler((Looper) env.getLooperObject()));
        }
    }

    @Override
    public void onStop() {
        SystemServices.getSensorManager().unregisterListener(this);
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
        if (SystemServices.getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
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
