/*
 * Implements the location API as a lazily created singleton that runs nearly all work on one
 * background HandlerThread. init starts that thread, whose onLooperPrepared builds the engine,
 * scheduler and tracking pieces, then marks the instance initialized and notifies the connect
 * listener; the other public methods, apart from reportStatus, first check that flag and do
 * nothing, or return null or false, until it is set. Request methods store the client's callback
 * on the calling thread and post the engine or dispatcher change to the work handler. Three
 * internal listeners receive results, filter them and forward them to whichever client callback is
 * currently stored.
 */
package app.location2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.amap.location.sdk.api.AutoNaviLocationParam;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.type.location.Location;
import com.amap.location.type.location.LocationMatch;

import app.constants2.ResultInfo;
import app.header.HeaderConfig;
import app.location.LocationController;
import app.location.worker.WorkerBridge;
import app.net.StringUtils;

import org.json.JSONObject;

import callback.LocationCallback;
import app.setting.SensorSettings;
import holder.LocationHolder;
import locating.LocateOptions;
import satellite.SatelliteListener;
import app.log.Logger;
import startup.ContextInitializer;
import app.device.AppContext;
import listener.ListenerWrapper;
import app.stats.StatsReporter;
import app.scene.DataReporter;
import app.location3.PositionCommands;
import app.location3.ServiceController;
import app.location3.TrackingManager;
import motion.MotionTracker;
import app.config.ConfigProvider;
import location.discern.LocationDiscern;

public class LocationServiceImpl implements LocationApi {

    /**
     * Used as the log tag, the worker thread's name and the main listener's tag.
     */
    public static final String TAG = "alocmain";

    /**
     * Created by the first init only; later init calls find it non-null and start nothing.
     */
    public HandlerThread workThread;

    /**
     * Posted requests run one after another on the single worker looper, so engine changes from
     * different API calls never interleave.
     */
    public Handler workHandler;

    /**
     * Paused right after it is created in init and resumed only in exitApp.
     */
    public WorkerBridge scheduler;

    /**
     * Built in init with mainListener as its location callback and also published as
     * LocationController.instance.
     */
    public LocationController driveEngine;

    /**
     * Last accepted semantics location; written on the worker thread and read on the caller's
     * thread by requestSemanticsLocationUpdates for a cacheOnly replay.
     */
    public AmapLocationNetwork lastNetworkLocation;

    /**
     * Client callbacks are assigned and cleared on the calling thread before the matching engine
     * or dispatcher change is posted; while one is null, results of that kind are dropped.
     */
    public LocationCallback networkCallback;

    public LocationCallback mainCallback;

    public LocationCallback semanticsCallback;

    /**
     * Set last in onLooperPrepared; because it is volatile, a thread that reads true also sees
     * workHandler, scheduler and driveEngine as assigned before it.
     */
    public volatile boolean initialized;

    /**
     * Becomes true at the first non-null main location and is never reset; until then
     * requestLocationUpdates passes true as the engine's last argument.
     */
    public volatile boolean mainLocated;

    /**
     * Volatile so that the double-checked creation in getInstance never hands another thread a
     * partly built object.
     */
    public static volatile LocationServiceImpl instance;

    public static final Object instanceLock = new Object();

    /**
     * Replaced on every init call; a listener passed after the thread already exists is stored but
     * doesn't get onConnected, since onLooperPrepared runs only once.
     */
    public LocationConnectListener listener;

    /**
     * Engine callback for main locations: each non-null fix goes to DataReporter, gps fixes are
     * also kept as lastGpsLocation, and then the fix is forwarded to mainCallback, counted and
     * logged.
     */
    public final LocationCallback mainListener = new LocationCallback(TAG) {

        @Override
        public void onLocationChanged(AmapLocation location) {
            if (location != null) {
                mainLocated = true;
                DataReporter.onLocation(location);
                if ("gps".equals(location.getProvider())) {
                    DataReporter.lastGpsLocation = location;
                }
                // The callback field is read once into a local, so removeLocationUpdates setting
                // it to null between the check and the call can't cause a null call.
                LocationCallback listener = mainCallback;
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
                StatsReporter.report(100767);
                StatsReporter.recordThrottled(110123, ("get main-loc callback:" + StringUtils.describe(location, "")).getBytes(), 60000);
                Logger.info(TAG, "get main-loc callback:" + formatLocation(location));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            LocationCallback listener = mainCallback;
            if (listener != null) {
                listener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LocationCallback listener = mainCallback;
            if (listener != null) {
                listener.onProviderDisabled(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            LocationCallback listener = mainCallback;
            if (listener != null) {
                listener.onStatusChanged(provider, status);
            }
        }

        // Extra locations neither set mainLocated nor reach DataReporter; for the AMAP sdk type
        // the client gets them as ordinary location changes, otherwise through onExtraLocation.
        @Override
        public void onExtraLocation(AmapLocation location) {
            if (location != null) {
                LocationCallback listener = mainCallback;
                if (listener != null) {
                    if (HeaderConfig.getSdkType() == HeaderConfig.TYPE_AMAP) {
                        listener.onLocationChanged(location);
                    } else {
                        listener.onExtraLocation(location);
                    }
                }
                Logger.info(TAG, "get sub-loc callback:" + formatLocation(location));
            }
        }
    };

    /**
     * Forwards dispatcher network results to networkCallback, dropping null results and those
     * whose isCorrect is false; the network request and remove methods subscribe and unsubscribe
     * it.
     */
    public final ListenerWrapper networkListener = new ListenerWrapper(16) {

        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
            if (location != null && location.isCorrect()) {
                LocationCallback listener = networkCallback;
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        }
    };

    /**
     * Uses the same null and isCorrect filter as networkListener, and keeps the accepted location
     * for later cacheOnly replays.
     */
    public final ListenerWrapper semanticsListener = new ListenerWrapper(32) {

        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
            if (location != null && location.isCorrect()) {
                // only network locations carrying semantics are cached and forwarded
                if (location.getSemantics() != null && !location.getSemantics().isEmpty()) {
                    lastNetworkLocation = location;
                    LocationCallback listener = semanticsCallback;
                    if (listener != null) {
                        listener.onLocationChanged(location);
                    }
                }
            }
        }
    };

    /**
     * The lock is taken only while instance is still null; after creation every call returns the
     * field directly.
     */
    public static LocationServiceImpl getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new LocationServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Appends the driving flag and, only when attribute hasgcj is true, gcjlat and gcjlng with 0.0
     * as their default; a fix without hasgcj yields its description followed by " drive:false" or
     * " drive:true", and null yields an empty string.
     */
    public final String formatLocation(AmapLocation location) {
        if (location != null) {
            StringBuilder builder = new StringBuilder(StringUtils.describe(location, ""));
            builder.append(" drive:");
            builder.append(AppContext.isDriving);
            if (location.getOptAttrBoolean("hasgcj", false)) {
                builder.append(" gcjlat:");
                builder.append(location.getOptAttrDouble("gcjlat", 0.0D));
                builder.append(" gcjlng:");
                builder.append(location.getOptAttrDouble("gcjlng", 0.0D));
            }
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Maps the public scene code to the engine's code: 1 becomes 2, 2 becomes 1, 3 and 4 both
     * become 7, and every other value, including negatives, becomes 0.
     */
    public final int convertScene(int scene) {
        switch (scene) {
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
            case 4:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * Each failed check logs a warning, so calls made before worker setup finishes are dropped
     * with a log line rather than queued.
     */
    public final boolean checkInitialized() {
        if (!initialized) {
            Logger.warn(TAG, "invoke error as not init");
        }
        return initialized;
    }

    /**
     * synchronized so two concurrent calls can't both see workThread as null and start two
     * threads; params must be non-null, and its clone keeps later changes by the caller away from
     * the worker.
     */
    public synchronized void init(Context context, AutoNaviLocationParam params, LocationConnectListener listener) {
        this.listener = listener;
        final AutoNaviLocationParam copy = params.clone();
        if (workThread == null) {
            workThread = new HandlerThread(TAG) {

                @Override
                public void onLooperPrepared() {
                    long start = SystemClock.elapsedRealtime();
                    workHandler = new Handler(getLooper());
                    ContextInitializer.init(context, copy, getLooper());
                    StatsReporter.report(100228);
                    scheduler = new WorkerBridge(getLooper());
                    // Paused as soon as it exists; exitApp is the only place it is resumed.
                    scheduler.pauseAll();
                    StatsReporter.report(110126, ("basic cloud: " + ConfigProvider.ConfigStore.getInstance().toString()).getBytes());
                    driveEngine = new LocationController(mainListener, true, AppContext.workerLooper);
                    // Published statically so other code reaches this same engine.
                    LocationController.instance = driveEngine;
                    driveEngine.setListener(null);
                    TrackingManager.getInstance().start(AppContext.workerLooper);
                    if (!copy.h) {
                        ServiceController.createService(copy.i, AppContext.workerLooper);
                    }
                    // Set only after all setup above has finished; until then every guarded call
                    // is refused by checkInitialized.
                    initialized = true;
                    long consume = SystemClock.elapsedRealtime() - start;
                    Logger.important(TAG, new StringBuilder("init and consume：").append(consume).append(",uuid:").append(copy.a).toString());
                    // The field is read at this point, so the listener from the latest init call
                    // before setup finished is the one connected and stored as
                    // LocationHolder.reporter.
                    LocationConnectListener listener = LocationServiceImpl.this.listener;
                    if (listener != null) {
                        listener.onConnected();
                        LocationHolder.reporter = listener;
                    }
                }
            };
            // Setup runs asynchronously, so init returns before initialized becomes true.
            workThread.start();
        }
    }

    /**
     * Takes the raw public scene, not the converted one: 5, 6, 7 and 11 count as driving, while 3
     * doesn't even though convertScene maps it to 7.
     */
    public final boolean isDriveScene(int scene) {
        return scene == 5 || scene == 11 || scene == 6 || scene == 7;
    }

    /**
     * On the worker this stops main updates, discern, tracking and motion, then resumes the
     * scheduler paused in init and the service, and finally reports the exit command.
     */
    public void exitApp() {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    driveEngine.stopFromMain();
                    LocationDiscern.getInstance().stopLocating();
                    TrackingManager.getInstance().stop();
                    MotionTracker.getInstance().stop();
                    scheduler.resumeAll();
                    ServiceController.resumeService();
                    DataReporter.reportCommand("cmdappexit", 1, 0, null);
                }
            });
        }
    }

    /**
     * The posted work resumes TrackingManager, starts MotionTracker and starts the service.
     */
    public void stopTracking() {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    TrackingManager.getInstance().resume();
                    MotionTracker.getInstance().start();
                    ServiceController.startService();
                }
            });
        }
    }

    @Override
    public void requestLocationUpdates(final int scene, final long minInterval, final float minDistance, final boolean cacheOnly, LocationCallback listener) {
        if (checkInitialized()) {
            // A second request replaces the first client's callback at once; the engine gets the
            // converted scene and, as its last argument, true until a first main location has
            // arrived.
            mainCallback = listener;
            workHandler.post(new Runnable() {

                public void run() {
                    driveEngine.requestFromMain(convertScene(scene), minInterval, minDistance,
                            cacheOnly, !mainLocated);
                }
            });
        }
    }

    @Override
    public void updateLocationMatch(final LocationMatch match) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    DataReporter.onLocationMatch(match);
                }
            });
        }
    }

    @Override
    public void setSatelliteListener(final SatelliteListener listener) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    driveEngine.setEngineCallback(listener);
                }
            });
        }
    }

    @Override
    public void removeNetworkLocationUpdates() {
        if (checkInitialized()) {
            networkCallback = null;
            workHandler.post(new Runnable() {

                public void run() {
                    AppContext.locationDispatcher.removeListener(networkListener);
                }
            });
        }
    }

    @Override
    public void sendSyncEvent(final String eventId, final long longValue1, final long longValue2, final String n) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                }
            });
        }
    }

    @Override
    public boolean isAppForeground() {
        // Runs on the caller's thread; false while not initialized.
        return checkInitialized() ? AppContext.appStatus.getState().isForeground() : false;
    }

    @Override
    public void setLocationScene(final int scene) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    DataReporter.reportCommand("loc_scene", scene, 0, null);
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("loc_scene", scene);
                        // A JSON failure is only logged, and the drive-state handling below still
                        // runs.
                        TrackingManager.getInstance().updateScene(object);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }
                    boolean drive = isDriveScene(scene);
                    // The XOR is true only when the driving state changes, so the engine toggle
                    // and cmdnavi report fire once per transition: going from scene 1 to 5 enables
                    // the engine, then going from 5 to 6 changes nothing.
                    if (AppContext.isDriving ^ drive) {
                        driveEngine.setEngineEnabled(drive);
                        DataReporter.reportCommand("cmdnavi", drive ? 1 : 0, 0, null);
                    }
                    // Stored even when unchanged; formatLocation and the next scene change read
                    // it.
                    AppContext.isDriving = drive;
                }
            });
        }
    }

    @Override
    public String getVersion() {
        if (checkInitialized()) {
            // Read on the caller's thread; null until setup finishes.
            return HeaderConfig.getUserAgent();
        } else {
            return null;
        }
    }

    @Override
    public void setDic(final String dic) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    HeaderConfig.setDic(dic);
                }
            });
        }
    }

    @Override
    public void setAppStatus(final boolean status) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    // refresh runs before the state is read, so the foreground stat follows the
                    // refreshed state, not the status argument, which only drives the command
                    // report and setLocationEnabled.
                    AppContext.appStatus.refresh();
                    if (AppContext.appStatus.getState().isForeground()) {
                        StatsReporter.report(100710);
                    }
                    DataReporter.reportCommand("cmdappstatus", status ? 1 : 0, 0, null);
                    driveEngine.setLocationEnabled(status);
                }
            });
        }
    }

    @Override
    public void flushStats() {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    StatsReporter.flush();
                }
            });
        }
    }

    @Override
    public void reportStatus(int eventType, int step, long timestamp, long mileage, String extras) {
        // Unlike the other methods, this neither checks initialization nor posts to the worker.
        PositionCommands.onStatusChanged(eventType, step, timestamp, mileage, extras);
    }

    @Override
    public ResultInfo discernLocation(Location location, LocateOptions options) {
        if (checkInitialized()) {
            ResultInfo info = new ResultInfo();
            StatsReporter.report(102145);
            // If requestLocation throws, the empty ResultInfo created above is returned; a
            // non-zero code is reported twice, the second time as code plus 102160, so code 3
            // gives 102163.
            try {
                info = LocationDiscern.getInstance().requestLocation(location, options);
                if (info.code != 0) {
                    StatsReporter.report(102142, info.toJson().toString().getBytes());
                    StatsReporter.report(info.code + 102160);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
            return info;
        } else {
            return null;
        }
    }

    @Override
    public void removeLocationUpdates() {
        if (checkInitialized()) {
            // Only the main callback and engine updates stop; network and semantics subscriptions
            // stay active.
            mainCallback = null;
            workHandler.post(new Runnable() {

                public void run() {
                    driveEngine.stopFromMain();
                }
            });
        }
    }

    @Override
    public void requestNetworkLocationUpdates(final long minInterval, final boolean cacheOnly, LocationCallback listener) {
        if (checkInitialized()) {
            networkCallback = listener;
            workHandler.post(new Runnable() {

                public void run() {
                    // minInterval is cast to int, so values beyond int range wrap: 2^31 becomes
                    // -2^31.
                    networkListener.setInterval((int) minInterval);
                    networkListener.setCacheOnly(cacheOnly);
                    AppContext.locationDispatcher.addListener(networkListener, false, AppContext.workerLooper);
                }
            });
        }
    }

    @Override
    public void setGeoInfoAllowed(final boolean debugAllowed) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    Logger.info(TAG, "设置允许使用地理信息：" + debugAllowed);
                    HeaderConfig.setDebug(debugAllowed);
                }
            });
        }
    }

    @Override
    public void setSensorConfig(final SensorSettings config) {
        if (checkInitialized()) {
            workHandler.post(new Runnable() {

                public void run() {
                    driveEngine.registerListener(config);
                }
            });
        }
    }

    @Override
    public void removeSemanticsLocationUpdates() {
        if (checkInitialized()) {
            semanticsCallback = null;
            workHandler.post(new Runnable() {

                public void run() {
                    // Puts the engine back to what the current DataReporter scene implies, undoing
                    // the forced enable done by requestSemanticsLocationUpdates.
                    if (driveEngine != null) {
                        driveEngine.setEngineEnabled(isDriveScene(DataReporter.getScene()));
                    }
                    AppContext.locationDispatcher.removeListener(semanticsListener);
                }
            });
        }
    }

    @Override
    public void requestSemanticsLocationUpdates(final long minInterval, final boolean cacheOnly, LocationCallback listener) {
        if (checkInitialized()) {
            semanticsCallback = listener;
            // With cacheOnly and a cached semantics location, the client gets it at once on the
            // calling thread, before the subscription is posted; listener must then be non-null.
            if (lastNetworkLocation != null && cacheOnly) {
                listener.onLocationChanged(lastNetworkLocation);
            }
            workHandler.post(new Runnable() {

                public void run() {
                    if (driveEngine != null) {
                        // Semantics updates turn the engine on whatever the scene is.
                        driveEngine.setEngineEnabled(true);
                    }
                    semanticsListener.setInterval((int) minInterval);
                    AppContext.locationDispatcher.addListener(semanticsListener, false, AppContext.workerLooper);
                }
            });
        }
    }

    @Override
    public void setLanguage(final String lang) {
        if (checkInitialized()) {
            // Applied on the caller's thread, unlike most setters, which post to the worker.
            HeaderConfig.setLanguage(lang);
        }
    }
}
