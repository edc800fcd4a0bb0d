/*
 * Watches location health and, every 5 seconds while running, builds a GuardStatus and hands it to
 * the registered listener. onLocation and onSpecialLocation classify incoming fixes into fixCode
 * and stamp lastFixChangeTime; onLinkInfo stamps lastLinkTime; linkListener refreshes the
 * tracker's link info. checkTask, running on the worker looper, reads that shared state together
 * with satellite, permission, switch and device state, then picks one error reason. start must
 * come before any callback has an effect, and stop ends the polling chain and the scene
 * registration.
 */
package app.guard;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.type.location.LocationMatch;

import java.util.Iterator;
import java.util.List;

import app.network.NetworkState;

import app.stats.StatsReporter;

import handler.MessageHandler;

import app.log.Logger;

import app.device.AppContext;

import app.scene.DataReporter;

import app.scene.SceneCallback;

import app.tracker.FixTracker;

import app.config.ConfigProvider.ConfigStore;

/**
 * 当前定位状态的守护器
 */
public class LocationGuarder {

	public static final String TAG = "LocationGuarder";
	public static final Object LOCK = new Object();
	/**
	 * Created lazily by getInstance with double-checked locking on LOCK. The volatile keyword
	 * makes a fully built instance visible to other threads.
	 */
	public static volatile LocationGuarder instance;

	public volatile boolean running;
	/**
	 * Starts at TYPE_NO_FIX. It holds the latest fix classification, which checkTask trusts only
	 * within 5 seconds of lastFixChangeTime.
	 */
	public int fixCode = -1;
	/**
	 * Monotonic time of the last fixCode assignment; it is compared only against MonotonicClock
	 * values.
	 */
	public long lastFixChangeTime;
	/**
	 * Monotonic time of the last link info containing "chp:5"; 0 means none. A locked fix resets
	 * it to 0, which also clears ERROR_RECENT_LINK.
	 */
	public long lastLinkTime;
	public GuardStatusListener listener;
	public GuardStatus currentStatus;
	/**
	 * Defaults to 20 and is replaced in start from the "weak_linkscore" config entry, itself
	 * falling back to 20.
	 */
	public int linkScoreThreshold = 20;

	/**
	 * Every checkTask round is posted to this worker-looper handler, and each round reposts the
	 * next one.
	 */
	public final MessageHandler handler = AppContext.handlers.createHandler(AppContext.workerLooper, null);
	public final FixTracker tracker = new FixTracker(0);

	public Runnable checkTask = new Runnable() {
		@Override
		public void run() {
			if (running) {
				long time = AppContext.MonotonicClock.now();
				int sateQuality = getSatelliteQuality();
				int statusType = GuardStatus.TYPE_NO_FIX;
				boolean isGpsFix = false;
				// A fix older than 5 seconds is ignored. With a last change at 10000 and now at
				// 16000, the 6000 ms gap leaves the type as TYPE_NO_FIX.
				if (time - lastFixChangeTime < 5000L) {
					statusType = fixCode;
					// When the satellite scan found a used BDS-type satellite, a special fix is
					// upgraded to its BDS variant; the next check does the same for a GPS fix
					// under 10 m.
					if (statusType == GuardStatus.TYPE_SPECIAL && sateQuality == GuardStatus.SATELLITE_USED_BDS) {
						statusType = GuardStatus.TYPE_SPECIAL_BDS;
					}
					if (statusType == GuardStatus.TYPE_GPS_10M && sateQuality == GuardStatus.SATELLITE_USED_BDS) {
						statusType = GuardStatus.TYPE_GPS_BDS;
					}
					// 锁定状态
					if (statusType >= GuardStatus.TYPE_SPECIAL_BDS && statusType < GuardStatus.TYPE_NETWORK_50M) {
						// This range spans types 100 through 399, so indoor (300) and coarse GPS
						// (204) also count as locked.
						isGpsFix = true;
						// 锁定时，清除链接时间
						lastLinkTime = 0;
					}
				}
				// Each check contributes its own bit or 0, so summing gives the flag set. With all
				// five true, authFlags is 1+2+8+16+32 = 59.
				int authCode = AppContext.services.getStateMonitor().hasLocationPermission() ? GuardStatus.AUTH_AUTHORIZED : 0;
				int gnssCode = AppContext.services.gnss().isGpsProviderEnabled() ? GuardStatus.AUTH_GNSS : 0;
				int supportCode = AppContext.services.getStateMonitor().hasFineLocationPermission() ? GuardStatus.AUTH_SUPPORTED : 0;
				int optionCode = AppContext.services.getStateMonitor().isLocationAvailable() ? GuardStatus.AUTH_OPTION : 0;
				int authFlags = authCode + gnssCode + supportCode + optionCode
						+ (AppContext.services.getStateMonitor().hasCoarseLocationPermission() ? GuardStatus.AUTH_EXTENDED : 0);
				int hwCode = AppContext.services.getStateMonitor().isLocationEnabled() ? GuardStatus.DEV_HW_LOCATION : 0;
				int netCode = NetworkState.getState() == NetworkState.CONNECTED ? GuardStatus.DEV_NETWORK : 0;
				int sensor8Code = AppContext.services.getSensors().getSensorInfo(8) != null ? GuardStatus.DEV_SENSOR8 : 0;
				int sensorCode = AppContext.services.getSensors().isSensorSupported() ? GuardStatus.DEV_SENSOR : 0;
				// Mode 1 means the screen is on and mode 2 means it is off, so exactly one of
				// DEV_MODE_ONE and DEV_MODE_TWO is set.
				int mode = AppContext.services.getStateMonitor().isScreenOn() ? 1 : 2;
				int devFlags = hwCode + netCode + sensor8Code + sensorCode + 
							  (mode == 2 ? GuardStatus.DEV_MODE_TWO : 0) + 
							  (mode == 1 ? GuardStatus.DEV_MODE_ONE : 0) + 
							  (tracker.info != null ? GuardStatus.DEV_TRACKER : 0) + 
							  (DataReporter.isLocked() ? GuardStatus.DEV_LOCKED : 0);
				// Only the first matching reason is kept, so the order is the priority. For
				// example, a recent "chp:5" link wins over a blocked network. The link, parking
				// and score checks read the shared DataReporter state.
				int errType = GuardStatus.ERROR_OTHER;
				if (!isGpsFix) {
					if (authCode == 0) {
						errType = GuardStatus.ERROR_NOT_AUTHORIZED;
					} else if (gnssCode == 0) {
						errType = GuardStatus.ERROR_GNSS_SWITCH;
					} else if (hwCode == 0) {
						errType = GuardStatus.ERROR_HW_LOCATION_DISABLED;
					} else if (isRecentLink(time)) {
						errType = GuardStatus.ERROR_RECENT_LINK;
					} else if (isNetworkBlocked()) {
						errType = GuardStatus.ERROR_NETWORK_BLOCKED;
					} else if (isLinkTypeTwo(time)) {
						errType = GuardStatus.ERROR_LINK_TYPE_TWO;
					} else if (isParkingDetected(time)) {// 检测到停车
						errType = GuardStatus.ERROR_PARKING;
					} else if (isLinkScoreBelowThreshold(time)) {
						errType = GuardStatus.ERROR_WEAK_LINK_SCORE;
					} else if (isHighConfidence()) {
						errType = GuardStatus.ERROR_HIGH_CONFIDENCE;
					} else if (isTrackerReady()) {
						errType = GuardStatus.ERROR_TRACKER_READY;
					}
				} else {
					errType = GuardStatus.ERROR_FIXED;
				}
				// A fresh object replaces currentStatus each round, so callers of currentStatus()
				// get the latest complete snapshot.
				currentStatus = new GuardStatus(time, statusType, errType, sateQuality, authFlags, devFlags);
				if (listener != null) {
					listener.onStatus(currentStatus);
				}
				StatsReporter.report(102408);
				// If stop runs while a round is executing, this repost still happens. The next run
				// then sees running false and ends the chain.
				handler.postDelayed(checkTask, 5000);
			}
		}

		// NetworkState is read twice, so the two comparisons may see different states if it
		// changes between reads.
		public final boolean isNetworkBlocked() {
			return NetworkState.getState() == NetworkState.NONE || NetworkState.getState() == NetworkState.RESTRICTED;
		}

		// True for 60 seconds after the last "chp:5" link. With the link at 100000, it is true at
		// 150000 and false at 170000.
		public final boolean isRecentLink(long time) {
			return lastLinkTime > 0 && time - lastLinkTime < 60000;
		}

		// True only when DataReporter is in state 1 and its confidence is strictly above 50.
		public final boolean isHighConfidence() {
			return DataReporter.state() == 1 && DataReporter.confidence > 50;
		}

		// Only a match whose UTC time is under 5 seconds old is considered. A score of 0 or below
		// counts as unknown, not weak. With a threshold of 20, a score of 15 returns true and a
		// score of 20 returns false.
		public final boolean isLinkScoreBelowThreshold(long time) {
			LocationMatch link = DataReporter.latestMatch();
			if (link != null && AppContext.clock.utcNow() - link.getLocationUtcTime() < 5000) {
				int score = link.getLinkScore();
				return score > 0 && score < linkScoreThreshold;
			}
			return false;
		}

		// Uses the same gate as the parking and link-type-two checks: DataReporter state 0, or
		// frequent equal to 1 with confidence above 50. It then requires a link of type 4 that is
		// under 5 seconds old by the UTC clock.
		public final boolean isLinkTypeFour(long time) {
			if (!(DataReporter.state() == 0 || (DataReporter.frequent == 1 && DataReporter.confidence > 50))) {
				return false;
			}
			LocationMatch link = DataReporter.lastLocation;
			if (link != null && link.getLinkType() == 4 && AppContext.clock.utcNow() - DataReporter.lastLocation.getLocationUtcTime() < 5000) {
				return true;
			}
			return false;
		}

		// Same gate and 5-second freshness rule as isLinkTypeFour, but it matches link type 2.
		public final boolean isLinkTypeTwo(long time) {
			if (!(DataReporter.state() == 0 || (DataReporter.frequent == 1 && DataReporter.confidence > 50))) {
				return false;
			}
			LocationMatch link = DataReporter.lastLocation;
			if (link != null && link.getLinkType() == 2 && AppContext.clock.utcNow() - DataReporter.lastLocation.getLocationUtcTime() < 5000) {
				return true;
			}
			return false;
		}

		public final boolean isTrackerReady() {
			return tracker.isReady();
		}

		// Needs a park location that carries "parkInfo" and is at most 3000 ms old by the UTC
		// clock. The gate is the same as for the link-type checks.
		public final boolean isParkingDetected(long currentTime) {
			if (!(DataReporter.state() == 0 || (DataReporter.frequent == 1 && DataReporter.confidence > 50))) {
				return false;
			}
			com.amap.location.type.location.Location location = DataReporter.parkLocation;
			return location != null && location.has("parkInfo") && AppContext.clock.utcNow() - DataReporter.parkLocation.getLocationUtcTime() <= 3000;
		}

		// A used satellite of system type 5 stops the scan and returns SATELLITE_USED_BDS.
		// Otherwise any used satellite gives SATELLITE_USED, and only then do the counts matter.
		// With 6 visible satellites, 3 of them above 20, and none used, the result is
		// SATELLITE_WEAK. A null or empty list gives SATELLITE_NONE.
		public final int getSatelliteQuality() {
			List<AmapSatellite> satellites = AppContext.services.gnss().getSatellites();
			if (satellites != null && satellites.size() > 0) {
				int visible = 0;
				int above20dB = 0;
				boolean used = false;
				boolean bds = false;
				Iterator<AmapSatellite> iterator = satellites.iterator();
				while (iterator.hasNext()) {
					AmapSatellite satellite = iterator.next();
					// Null entries are skipped, so they count neither as visible nor as used.
					if (satellite == null) {
						continue;
					}
					if (satellite.getCn0() > 0.0f) {
						visible++;
						if (satellite.getCn0() > 20.0f) {
							above20dB++;
						}
					}
					if (satellite.isUsedInFix()) {
						if (satellite.getSystemType() == 5) {
							used = true;
							bds = true;
							break;
						} else {
							used = true;
						}
					}
				}

				if (bds) {
					return GuardStatus.SATELLITE_USED_BDS;
				} else if (used) {
					return GuardStatus.SATELLITE_USED;
				} else if (visible == 0) {
					return GuardStatus.SATELLITE_INVISIBLE;
				} else if (visible < 4) {
					return GuardStatus.SATELLITE_FEW;
				} else if (above20dB < 4) {
					return GuardStatus.SATELLITE_WEAK;
				}
				return GuardStatus.SATELLITE_GOOD;
			}
			return GuardStatus.SATELLITE_NONE;
		}
	};

	/**
	 * When the scene changes to state 2, the tracker gets fresh link info, which feeds DEV_TRACKER
	 * and ERROR_TRACKER_READY.
	 */
	public SceneCallback linkListener = new SceneCallback() {
		@Override
		public void onSceneChanged(int state) {
			if (state == 2) {
				tracker.setInfo(DataReporter.getLinkInfo());
			}
		}

		@Override
		public long getPriority() {
			return 2L;
		}
	};

	public LocationGuarder() {
		Logger.debug(TAG, "con");
	}

	public static LocationGuarder getInstance() {
		if (instance == null) {
			synchronized (LOCK) {
				if (instance == null) {
					instance = new LocationGuarder();
				}
			}
		}
		return instance;
	}

	/**
	 * Does nothing while already running. The task is cancelled before posting, so the first check
	 * runs 3 seconds later with a single chain. The tracker is seeded before linkListener is
	 * registered, so it has link info even before the first scene change.
	 */
	public synchronized void start(GuardStatusListener statusListener) {
		if (!running) {
			running = true;
			listener = statusListener;
			linkScoreThreshold = ConfigStore.getInstance().getInt("weak_linkscore", 20);
			handler.cancel(checkTask);
			handler.postDelayed(checkTask, 3000);
			tracker.setInfo(DataReporter.getLinkInfo());
			DataReporter.register(linkListener);
			Logger.info(TAG, "start");
		}
	}

	/**
	 * Does nothing when already stopped. Clearing running first makes a round already in flight
	 * end the chain.
	 */
	public synchronized void stop() {
		if (running) {
			running = false;
			DataReporter.unregister(linkListener);
			handler.cancel(checkTask);
			Logger.info(TAG, "stop");
		}
	}

	public GuardStatus currentStatus() {
		return currentStatus;
	}

	public boolean isTrackerReady() {
		return tracker.isReady();
	}

	/**
	 * Classifies by provider, and the accuracy thresholds are strict. An accuracy of 10.0 from
	 * "gps" becomes TYPE_GPS_50M, and 49.0 from "network" becomes TYPE_NETWORK_50M. An unknown
	 * provider gives TYPE_OTHER.
	 */
	public void onLocation(AmapLocation location) {
		if (!running) {
			return;
		}
		if (location == null) {
			return;
		}
		long timestamp = AppContext.MonotonicClock.now();
		// A special fix set within 2500 ms is kept and its timestamp left unchanged, but the
		// tracker still receives this location below.
		if (fixCode == GuardStatus.TYPE_SPECIAL && timestamp - lastFixChangeTime <= 2500) {
			// a recent special fix takes precedence
		} else {
			if ("gps".equals(location.getProvider())) {
				if (location.getAccuracy() < 10.0f) {
					fixCode = GuardStatus.TYPE_GPS_10M;
				} else if (location.getAccuracy() < 50.0f) {
					fixCode = GuardStatus.TYPE_GPS_50M;
				} else if (location.getAccuracy() < 500.0f) {
					fixCode = GuardStatus.TYPE_GPS_500M;
				} else {
					fixCode = GuardStatus.TYPE_GPS_COARSE;
				}
			} else if ("indoor".equals(location.getProvider())) {
				fixCode = GuardStatus.TYPE_INDOOR;
			} else if ("network".equals(location.getProvider())) {
				if (location.getAccuracy() < 50.0f) {
					fixCode = GuardStatus.TYPE_NETWORK_50M;
				} else if (location.getAccuracy() < 500.0f) {
					fixCode = GuardStatus.TYPE_NETWORK_500M;
				} else {
					fixCode = GuardStatus.TYPE_NETWORK_COARSE;
				}
			} else {
				fixCode = GuardStatus.TYPE_OTHER;
			}
			lastFixChangeTime = timestamp;
		}
		tracker.update(location);
	}

	/**
	 * Only link strings containing "chp:5" restart the 60-second recent-link window; null or other
	 * strings are ignored.
	 */
	public void onLinkInfo(String link) {
		if (!running) {
			return;
		}
		if (link != null && link.contains("chp:5")) {
			lastLinkTime = AppContext.MonotonicClock.now();
		}
	}

	/**
	 * Only special locations of type 14 or 15 set TYPE_SPECIAL. For the next 2500 ms, onLocation
	 * will not replace it.
	 */
	public void onSpecialLocation(com.amap.location.type.location.Location special) {
		if (!running || special == null) {
			return;
		}
		if (special.getType() == 14 || special.getType() == 15) {
			fixCode = GuardStatus.TYPE_SPECIAL;
			lastFixChangeTime = AppContext.MonotonicClock.now();
		}
	}
}
