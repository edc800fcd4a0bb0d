/*
 * Drives one LocationEngine and fans out what it reports. The constructor wires an anonymous
 * outdoor callback into the engine. Each valid fix, status change and provider change passes
 * through that callback. Fixes get a scene entry added to their semantics and are then forwarded
 * to the foreground delegate when fromMain is set, and to outdoorDelegate when background is set.
 * applyRequest checks the request type on the caller's thread, then posts the start or stop onto
 * the controller's handler. The same handler runs a 20 s timeout, re-armed by qualifying fixes,
 * and a 5 s loop that reports the best location type seen in each window.
 */
package app.location;

import app.callback.BaseLocationCallback;
import app.device.AppContext;
import app.engine.LocationEngine;
import app.iod.JumpDetector;
import app.iod.LocationManager;
import app.iod.RequestParams;
import app.log.Logger;
import app.net.StringUtils;
import app.scene.DataReporter;
import satellite.SatelliteListener;
import app.scene.SceneInfo;
import app.setting.SensorSettings;
import app.stats.StatsReporter;
import app.status.StatusManager;
import handler.MessageHandler;
import handler.LooperHandle;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationController {

	public volatile LocationListener listener;
	public LocationEngine engine;
	public MessageHandler handler;

	public BaseLocationCallback delegate;
	public LocationCallback outdoorCallback;
	/**
	 * Last request applied on the handler thread. applyRequest skips a request whose type,
	 * interval and distance all match these.
	 */
	public int currentType = 0;
	public long minInterval;
	public float minDistance;
	public boolean running = false;
	/**
	 * Best location type seen in the current 5 s window, ranked -1 (none) < 0 (unknown) < 1..5
	 * (gps is 5) < Integer.MAX_VALUE (indoor). typeReportTask reports it and resets it to -1.
	 */
	public int bestLocType = -1;

	/**
	 * Gates forwarding to delegate. requestFromMain sets it and stopFromMain clears it.
	 */
	public boolean fromMain = false;
	/**
	 * Together with a non-null outdoorDelegate, gates forwarding to outdoorDelegate and the
	 * background GPS statistics.
	 */
	public boolean background = false;
	/**
	 * Copied from isMain. When true, each gps, network or indoor fix pushes the 20 s timeout back.
	 */
	public boolean restartEnabled;
	public BaseLocationCallback outdoorDelegate;
	public int requestType = 0;
	public long lastInterval;
	public float lastDistance;
	public static volatile LocationController instance;

	/**
	 * The handler is created first because the callbacks and tasks below post to it. The engine is
	 * built last, so its callback already refers to the finished tasks. With isMain,
	 * LocationManager is started 1 s later on the handler.
	 */
	public LocationController(BaseLocationCallback delegate, boolean isMain, LooperHandle scanCfg) {
		handler = AppContext.cacheFactory.createHandler(scanCfg, null);
		restartEnabled = isMain;
		enabled = true;
		outdoorCallback = new LocationCallback() {

			@Override
			public void onLocationChanged(AmapLocation location) {
				// Fixes that fail isLocationCorrect are dropped before LocationManager, semantics
				// or dispatch see them.
				if (!AmapLocation.isLocationCorrect(location)) {
					Logger.warn("locprovider", "outdoor loc is null");
					return;
				}
				LocationManager.getInstance().onLocation(location);
				attachSemantics(location);
				dispatchLocation(location);
				// Only these three providers count toward type ranking, jump detection and the
				// timeout. Fixes from other providers are still dispatched above.
				if ("gps".equals(location.getProvider()) || "network".equals(location.getProvider()) || "indoor".equals(location.getProvider())) {
					updateLocationType(location);
					JumpDetector.getInstance().addLocation(location);
					if (restartEnabled) {
						// Cancelling before posting keeps a single pending timeout, so it fires
						// only after 20 s with no qualifying fix.
						handler.cancel(timeoutTask);
						handler.postDelayed(timeoutTask, 20000);// 20s
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status) {
				dispatchStatusChanged(provider, status);
			}


			@Override
			public void onProviderEnabled(String provider) {
				dispatchProviderEnabled(provider);
				StatsReporter.report(110145,("provider enable:"+provider).getBytes());
			}

			@Override
			public void onProviderDisabled(String provider) {
				dispatchProviderDisabled(provider);
				StatsReporter.report(110146,("provider disable:"+provider).getBytes());
			}

			@Override
			public void onExtraLocation(AmapLocation location) {
				// Extra locations go only to the foreground delegate, never to outdoorDelegate.
				if (fromMain) {
					LocationController.this.delegate.onExtraLocation(location);
				}
			}

		};

		// Reports a "loc-timeout" status with code 0 through the outdoor callback, so it is fanned
		// out like any engine status. Any Throwable is logged so the handler keeps running.
		timeoutTask = new Runnable() {
			@Override
			public void run() {
				try {
					outdoorCallback.onStatusChanged("loc-timeout", 0);
				} catch (Throwable e) {
					Logger.logThrowable(e);
				}
			}
		};
		typeReportTask = new Runnable() {

			@Override
			public void run() {
				// After a type 0 request running is false, so the loop ends here without posting
				// itself again.
				if (!running) {
					return;
				}
				switch (bestLocType) {
					case -1:
						StatsReporter.report(100109);
						break;
					case 1:
						StatsReporter.report(100106);
						break;
					case 2:
						StatsReporter.report(100107);
						break;
					case 3:
						StatsReporter.report(100108);
						break;
					case 4:
						StatsReporter.report(100105);
						break;
					case 5:
						StatsReporter.report(100104);
						break;
					case Integer.MAX_VALUE:
						StatsReporter.report(100111);
						break;
					case 0:
						StatsReporter.report(100112);
						break;
				}
				// Reported when the GPS provider is on but no gps fix (rank 5) arrived during the
				// window.
				if (AppContext.services.getGnss().isGpsProviderEnabled() && bestLocType != 5) {
					StatsReporter.report(100214);
				}
				// Resetting to -1 makes each 5 s report cover only fixes from that window.
				bestLocType = -1;
				// 5s
				handler.postDelayed(this, 5000);
			}
		};

		this.delegate = delegate;

		JSONObject params = RequestParams.buildParams();
		engine = new LocationEngine(isMain, outdoorCallback, params, scanCfg);
		StatusManager.getInstance().start();
		if (isMain) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					LocationManager.getInstance().start(scanCfg, isMain);
				}
			}, 1000);
		}
	}

	/**
	 * Raises bestLocType to this fix's rank if it is higher. Indoor ranks Integer.MAX_VALUE and
	 * gps ranks 5. Network loc types are remapped 1→4, 2→1, 3→2, 4→3 and any other value to 0.
	 * Unknown providers rank 0. Example: best is 2 and a network fix has locType 1, which maps to
	 * 4, so best becomes 4.
	 */
	public final void updateLocationType(AmapLocation location) {
		// Once an indoor fix is seen in the window, nothing can rank higher.
		if (bestLocType == Integer.MAX_VALUE) {
			return;
		}

		int locType = Integer.MAX_VALUE;
		String provider = location.getProvider();
		if ("indoor".equals(provider)) {
			// indoor locations keep the highest level
		} else if ("gps".equals(provider)) {
			locType = 5;
		} else if (location instanceof AmapLocationNetwork) {
			locType = ((AmapLocationNetwork) location).getLocType();
			switch (locType) {
				case 1:
					locType = 4;
					break;
				case 2:
					locType = 1;
					break;
				case 3:
					locType = 2;
					break;
				case 4:
					locType = 3;
					break;
				default:
					locType = 0;
					break;
			}
		} else {
			Logger.warn("locprovider", "unknow provider " + provider);
			locType = 0;
		}

		if (bestLocType < locType) {
			bestLocType = locType;
		}
	}

	/**
	 * With background set, the engine keeps running with requestType, lastInterval and
	 * lastDistance. Otherwise location stops entirely. In both cases the status mode drops to 0.
	 */
	public synchronized void stopFromMain() {
		fromMain = false;
		if (background) {
			engine.setBackground(true);
			applyRequest(requestType, lastInterval, lastDistance, false);
		} else {
			stopLocation();
		}
		StatusManager.getInstance().setMode(0);
		Logger.info("locprovider", "removeFromMain:" + fromMain + "," + background);
	}

	/**
	 * Validation runs on the caller's thread, so a bad type throws to the caller. The change
	 * itself runs later on the handler. Valid types are 0 to 7 except 4, and 0 means stop.
	 */
	public final void applyRequest(final int type, final long interval, final float distance, boolean background) {
		if (type < 0 || type > 7) {
			throw new IllegalArgumentException("wrong location type:" + type);
		}
		if (type == 4) {
			throw new IllegalArgumentException("type indoor is not used alone");
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				// A repeated identical request does nothing, so it does not restart the engine or
				// the report loop.
				if (type == currentType && interval == minInterval && distance == minDistance) {
					return;
				}
				if (type == 0) {
					running = false;
					if (engine != null) {
						engine.stop();
					}
				} else {
					running = true;
					// Restarting clears the window and re-queues the report 5 s out. The
					// cancel call prevents two report loops from running at once.
					bestLocType = -1;
					handler.cancel(typeReportTask);
					handler.postDelayed(typeReportTask, 5000);
					if (engine != null) {
						engine.start(type, interval);
					}
				}
				currentType = type;
				minInterval = interval;
				minDistance = distance;
			}
		});

	}

	/**
	 * fromMain is set at once, so fixes start reaching the delegate even before the posted request
	 * runs. sendReport switches the status mode to 2.
	 */
	public synchronized void requestFromMain(int type, long interval, float distance, boolean sendReport, boolean background) {
		fromMain = true;
		engine.setBackground(false);
		applyRequest(type, interval, distance, background);
		if (sendReport) {
			StatusManager.getInstance().setMode(2);
		}
		Logger.info("locprovider", "requestFromMain:" + fromMain + "," + this.background);
	}

	public boolean enabled;


	public void registerListener(SensorSettings config) {
		StatusManager.getInstance().registerSensor(config);//注册传感器
	}

	/**
	 * A fix can reach both delegate and outdoorDelegate when both flags hold.
	 */
	public final void dispatchLocation(AmapLocation loc) {
		if (fromMain) {
			delegate.onLocationChanged(loc);
		}
		if (background && outdoorDelegate != null) {
			outdoorDelegate.onLocationChanged(loc);
		}

		// GPS statistics count only gps fixes of type 0. The foreground branch wins when both
		// flags are set, so each fix is counted once.
		if (loc != null && "gps".equals(loc.getProvider()) && loc.getType() == 0) {
			if (fromMain) {// 前台GPS statistics
				StatsReporter.report(DataReporter.isRecentlyNavigating() ? 102214 : 102209);
				if (DataReporter.isNavigating()) {
					StatsReporter.report(DataReporter.onRoad ? 102314 : 102309);
				}
			} else if (background) {// 后台GPS statistics
				StatsReporter.report(DataReporter.isRecentlyNavigating() ? 102216 : 102217);
				if (DataReporter.isNavigating()) {
					StatsReporter.report(DataReporter.onRoad ? 102316 : 102317);
				}
			}
		}
	}



	public final void dispatchProviderDisabled(String provider) {
		if (fromMain) {
			delegate.onProviderDisabled(provider);
		}
		if (background && outdoorDelegate != null) {
			outdoorDelegate.onProviderDisabled(provider);
		}
	}

	public final void dispatchProviderEnabled(String provider) {
		if (fromMain) {
			delegate.onProviderEnabled(provider);
		}
		if (background && outdoorDelegate != null) {
			outdoorDelegate.onProviderEnabled(provider);
		}
	}

	public final void dispatchStatusChanged(String provider, int status) {
		if (fromMain) {
			delegate.onStatusChanged(provider, status);
		}
		if (background && outdoorDelegate != null) {
			outdoorDelegate.onStatusChanged(provider, status);
		}
	}


	public void setListener(LocationListener listener) {
		this.listener = listener;
	}

	public void setEngineCallback(SatelliteListener satellitesStatusListener) {
		engine.setSatelliteListener(satellitesStatusListener);
	}

	public void setEngineEnabled(boolean enabled) {
		engine.setEnabled(enabled);
	}

	/**
	 * Clears every pending task on the handler (timeout, report loop, delayed start) before
	 * posting the stop. The stop runnable is posted after the clear, so it survives.
	 */
	public final void stopLocation() {
		handler.removeCallbacksAndMessages(null);
		applyRequest(0, 0, 0, false);
		LocationManager.getInstance().pause();
	}

	public Runnable timeoutTask;
	public Runnable typeReportTask;

	/**
	 * Replaces the scene entry in the fix's semantics JSON array. An empty string or "{}" starts a
	 * new array. Only the first element with a non-zero source is removed, then {source, scenes}
	 * is appended. setSemantics runs last, so on any exception the fix keeps its old semantics and
	 * the error is logged.
	 */
	public final void attachSemantics(AmapLocation location) {
		SceneInfo scene = DataReporter.getSceneInfo();
		if (location == null || scene == null) {
			return;
		}
		try {
			JSONArray semantics;
			String preSemantics = location.getSemantics();
			if (StringUtils.isEmpty(preSemantics) || preSemantics.equals("{}")) {
				semantics = new JSONArray();
			} else {
				semantics = new JSONArray(preSemantics);
			}

			// remove old scene
			int oldSceneIndex = -1;
			for (int i = 0; i < semantics.length(); i++) {
				if (semantics.optJSONObject(i).optInt("source", 0) != 0) {
					oldSceneIndex = i;
					break;
				}
			}
			if (oldSceneIndex != -1) {
				semantics.remove(oldSceneIndex);
			}

			JSONObject sceneSemantics = new JSONObject();
			sceneSemantics.put("source", scene.source);
			sceneSemantics.put("scenes", scene.scenes);
			semantics.put(sceneSemantics);
			location.setSemantics(semantics.toString());

		} catch (Exception e) {
			Logger.error("locprovider", e);
		}
	}

	/**
	 * Enabling turns the engine on and reports whether the network is Wi-Fi, mobile or neither.
	 * Disabling only reports a statistic and does not call the engine.
	 */
	public void setLocationEnabled(boolean enable) {
		if (enable) {
			engine.enableLocation();
			StatsReporter.report(100757);
			if (AppContext.services.getNetworkState().isWifi()) {
				StatsReporter.report(100759);
			} else if (AppContext.services.getNetworkState().isMobile()) {
				StatsReporter.report(100760);
			} else {
				StatsReporter.report(100761);
			}
		} else {
			StatsReporter.report(100758);
		}
	}
}
