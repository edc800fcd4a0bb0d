/*
 * Adapts the platform SensorManager to SensorProvider. Callers pass SensorEventCallback or
 * TriggerEventCallback objects with integer sensor types, and get back AmapSensor beans, flattened
 * int and float callbacks, and boolean results. Each callback is wrapped once in an inner adapter
 * and cached in a map keyed by the callback, so register and unregister calls reach the platform
 * with the same listener object. findSensor turns a type into a Sensor for lookups, registrations
 * and cancellations, and every platform call goes through SystemServices.getSensorManager(). Most
 * platform failures are logged and become false or null.
 */
package app.location.provider;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.os.Handler;

import com.amap.location.support.bean.sensor.AmapSensor;

import handler.MessageHandler;
import app.location.dim.SystemPropertyHelper;
import app.log.Logger;
import app.net.DeviceSupport;
import app.net.StringUtils;
import app.sensor.SensorEventCallback;
import app.sensor.SensorProvider;
import app.sensor.TriggerEventCallback;
import util.SystemServices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemSensorProvider implements SensorProvider {

	private static final String TAG = "syssenorprd";

	/**
	 * Holds one adapter per SensorEventCallback. wrapListener fills it, and the unregister methods
	 * read it, so SensorManager sees the same adapter object in both directions.
	 */
	public Map<SensorEventCallback, SensorEventAdapter> sensorListeners;

	/**
	 * Serves the same purpose as sensorListeners, but for trigger callbacks.
	 */
	public Map<TriggerEventCallback, TriggerEventAdapter> triggerListeners;

	public SystemSensorProvider() {
		sensorListeners = new HashMap<SensorEventCallback, SensorEventAdapter>();
		triggerListeners = new HashMap<TriggerEventCallback, TriggerEventAdapter>();
	}

	/**
	 * 传感器事件监听类
	 */
	public class SensorEventAdapter implements SensorEventListener {
		public SensorEventCallback listener;

		public SensorEventAdapter(SensorEventCallback callback) {
			listener = callback;
		}

		/**
		 * Forwards only the sensor type and the new accuracy. A null callback or null sensor drops
		 * the notification silently.
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (listener == null) {
				return;
			}
			if (sensor == null) {
				return;
			}
			listener.onAccuracyChanged(sensor.getType(), accuracy);
		}

		/**
		 * Flattens the event into sensor type, accuracy, timestamp and the values array. Any null
		 * link among the callback, the event or event.sensor drops the event before the callback
		 * runs.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (listener == null) {
				return;
			}
			if (event == null) {
				return;
			}
			if (event.sensor == null) {
				return;
			}
			listener.onSensorChanged(event.sensor.getType(), event.accuracy,
					event.timestamp, event.values);
		}

	}

	/**
	 * Bridges the platform TriggerEventListener to TriggerEventCallback, forwarding sensor type,
	 * timestamp and values. It uses the same null guards as SensorEventAdapter.
	 */
	public class TriggerEventAdapter extends TriggerEventListener {
		public TriggerEventCallback listener;

		public TriggerEventAdapter(TriggerEventCallback callback) {
			listener = callback;
		}

		@Override
		public void onTrigger(TriggerEvent event) {
			if (listener == null) {
				return;
			}
			if (event == null) {
				return;
			}
			if (event.sensor == null) {
				return;
			}
			listener.onTrigger(event.sensor.getType(), event.timestamp,
					event.values);
		}

	}

	public final Sensor findSensor(int sensorType) {
		// 系统api暂时没有统一的温度传感器类型的获取，用这样相对笨的方式吧
		// For temperature, takes the first sensor whose upper-cased string type contains "TEMP" at
		// an index above 0. Otherwise, or with no match, the default sensor of that type is
		// returned, which may be null.
		if (sensorType == Sensor.TYPE_TEMPERATURE) {
			// Sensors are scanned in list order, so the first match wins. For example,
			// android.sensor.ambient_temperature upper-cases to
			// ANDROID.SENSOR.AMBIENT_TEMPERATURE, where TEMP starts at index 23, so that sensor is
			// returned.
			List<Sensor> sensors = SystemServices.getSensorManager()
					.getSensorList(Sensor.TYPE_ALL);
			for (Sensor item : sensors) {
				String stringType = item.getStringType();
				if (!StringUtils.isEmpty(stringType)
						&& stringType.toUpperCase().indexOf("TEMP") > 0) {
					return item;
				}
			}
		}

		// 获取默认传感器的API传感器
		return SystemServices.getSensorManager().getDefaultSensor(sensorType);
	}

	/**
	 * The sensor must be non-null. Every descriptive field is copied into a new AmapSensor. id is
	 * read only on API 24 (N) and later, where Sensor.getId exists; on older levels this method
	 * leaves it unset.
	 */
	public final AmapSensor toAmapSensor(Sensor sensor) {
		AmapSensor aSensor = new AmapSensor();
		aSensor.name = sensor.getName();
		aSensor.vendor = sensor.getVendor();
		aSensor.type = sensor.getType();
		aSensor.stringType = sensor.getStringType();
		aSensor.fifoMaxEventCount = sensor.getFifoMaxEventCount();
		aSensor.fifoReservedEventCount = sensor.getFifoReservedEventCount();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			aSensor.id = sensor.getId();
		}
		aSensor.maxDelay = sensor.getMaxDelay();
		aSensor.minDelay = sensor.getMinDelay();
		aSensor.power = sensor.getPower();
		aSensor.version = sensor.getVersion();
		aSensor.maxRange = sensor.getMaximumRange();
		aSensor.resolution = sensor.getResolution();
		return aSensor;
	}

	/**
	 * Returns null both when no sensor of that type exists and when the lookup or copy throws, so
	 * callers cannot tell the two cases apart.
	 */
	@Override
	public AmapSensor getSensorInfo(int sensorType) {
		try {
			Sensor sensor = this.findSensor(sensorType);
			if (sensor != null) {
				return toAmapSensor(sensor);
			}
		} catch (Throwable e) {
			Logger.logError(TAG, e);
		}
		return null;
	}

	/**
	 * Builds the rotation matrix from the gravity and geomagnetic vectors, passing null to skip
	 * the inclination matrix. It then takes element 0 of getOrientation, the azimuth in radians,
	 * and converts it to degrees. For example, -1.5708 rad becomes about -90.
	 */
	@Override
	public float getAzimuth(float[] gravity, float[] geomagnetic) {
		float[] R = new float[9];
		float[] values = new float[3];
		SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
		SensorManager.getOrientation(R, values);
		return (float) Math.toDegrees(values[0]);
	}

	/**
	 * Returns the cached adapter for a callback, or creates and stores one on first use. Repeated
	 * registrations of one callback therefore share a single adapter, and a later unregister can
	 * find it.
	 */
	public final SensorEventAdapter wrapListener(SensorEventCallback listener) {
		if (sensorListeners.containsKey(listener)) {
			return sensorListeners.get(listener);
		}
		SensorEventAdapter listenerAdapter = new SensorEventAdapter(listener);
		sensorListeners.put(listener, listenerAdapter);
		return listenerAdapter;
	}

	@Override
	public boolean registerListener(SensorEventCallback listener, int sensorType,
					 int samplingPeriodUs, int maxReportLatencyUs, MessageHandler bridge) {
		// The bridge must expose an android.os.Handler, and SensorManager then delivers events on
		// that handler's thread. Any other handler type returns false before an adapter is created
		// or cached.
		if (bridge == null || !(bridge.getHandler() instanceof Handler)) {
			return false;
		}
		try {
			// The adapter is cached before the platform call, so it stays in the map even if
			// registration returns false or throws.
			SensorEventAdapter listenerAdapter = wrapListener(listener);
			return SystemServices
					.getSensorManager()
					.registerListener(listenerAdapter, findSensor(sensorType),
							samplingPeriodUs, maxReportLatencyUs,
							(Handler) bridge.getHandler());
		} catch (Exception e) {
			Logger.logError(TAG, e);
			return false;
		}
	}

	/**
	 * Detaches the cached adapter from every sensor it was registered with, and ignores callbacks
	 * that were never wrapped. The map entry is kept, so a later registration reuses the same
	 * adapter.
	 */
	@Override
	public void unregisterListener(SensorEventCallback listener) {
		if (sensorListeners.containsKey(listener)) {
			try {
				SensorEventAdapter listenerAdapter = sensorListeners
						.get(listener);
				SystemServices.getSensorManager().unregisterListener(listenerAdapter);
			} catch (Exception e) {
				Logger.logError(TAG, e);
			}
		}
	}

	/**
	 * Detaches the adapter only from the sensor that findSensor resolves for this type, so its
	 * registrations on other sensors stay active.
	 */
	@Override
	public void unregisterSensorListener(SensorEventCallback listener, int sensorType) {
		if (sensorListeners.containsKey(listener)) {
			try {
				SensorEventAdapter adapter = sensorListeners.get(listener);
				Sensor sensor = this.findSensor(sensorType);
				SystemServices.getSensorManager().unregisterListener(adapter, sensor);
			} catch (Exception e) {
				Logger.logError(TAG, e);
			}
		}
	}

	/**
	 * Follows the same cache-or-create rule as wrapListener, applied to trigger callbacks.
	 */
	public final TriggerEventAdapter wrapTriggerListener(
			TriggerEventCallback listener) {
		if (triggerListeners.containsKey(listener)) {
			return triggerListeners.get(listener);
		}
		TriggerEventAdapter adapter = new TriggerEventAdapter(listener);
		triggerListeners.put(listener, adapter);
		return adapter;
	}

	/**
	 * Unlike registerListener, this wraps and caches the callback with no precondition. A platform
	 * trigger request fires once, so it has to be requested again after each trigger.
	 */
	@Override
	public boolean requestTriggerSensor(TriggerEventCallback listener, int sensorType) {
		try {
			TriggerEventAdapter adapter = wrapTriggerListener(listener);
			Sensor sensor = this.findSensor(sensorType);
			return SystemServices.getSensorManager().requestTriggerSensor(adapter, sensor);
		} catch (Exception e) {
			Logger.logError(TAG, e);
			return false;
		}
	}

	/**
	 * Returns false when the callback was never wrapped, when the platform reports nothing to
	 * cancel, or when an exception is logged.
	 */
	@Override
	public boolean cancelTriggerSensor(TriggerEventCallback listener, int sensorType) {
		if (triggerListeners.containsKey(listener)) {
			try {
				TriggerEventAdapter adapter = triggerListeners.get(listener);
				return SystemServices.getSensorManager().cancelTriggerSensor(adapter,
						findSensor(sensorType));
			} catch (Exception e) {
				Logger.logError(TAG, e);
			}
		}
		return false;
	}

	/**
	 * Returns true only when DeviceSupport.isHuaweiOrHonor() passes and
	 * SystemPropertyHelper.isNaviExtendEnabled() is true. On any other device the property is
	 * never read.
	 */
	@Override
	public boolean isSensorSupported() {
		boolean result = false;
		if (DeviceSupport.isHuaweiOrHonor()) {
			result = SystemPropertyHelper.isNaviExtendEnabled();
		}
		return result;
	}

}
