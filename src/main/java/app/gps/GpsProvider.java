/*
 * Takes GNSS fixes from the location client, screens them and hands the accepted ones on, while
 * running soft RTK, the HmsLocator RTK path and a heartbeat network request beside them. Each fix
 * entering processLocation passes a forgery check, a fence check, a spoof check and an indoor
 * check in that order; a rejection records a stat and returns early, and an accepted fix goes to
 * the dispatcher and the provider listeners. Two handler timers, heartbeatTask and
 * gnssTimeoutTask, are reposted on start and after every accepted fix, so they fire only when
 * fixes stop arriving. RTK locators start and stop when the scene changes. start and stop register
 * and remove the listeners, timers and locators in pairs.
 */
package app.gps;

import com.amap.ams.gnss.GnssSoftLocator;
import com.amap.location.protocol.aos.RecentLocCache;
import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.location.LocatorFactory;
import com.amap.location.type.location.Location;

import app.header.HeaderConfig;
import app.iod.GnssLossMonitor;
import app.iod.IodRecorder;
import app.iod.LocationManager;
import app.location.gnss.GnssAlgoManager;
import app.location.gnss.GnssFenceChecker;
import app.location.gnss.GnssFenceRestrictor;
import app.location.gnss.GnssSignalCollector;
import app.net.DeviceSupport;
import app.net.GeoUtils;
import app.net.StringUtils;
import app.network.NetworkState;

import callback.LocationCallback;
import app.location.api.StatusCallback;
import app.config.ConfigProvider;
import app.config.EventTask;
import app.device.AppContext;
import dispatch.LocationDispatcher;
import gnss.solver.SolverFlags;
import app.log.Logger;
import provider.BaseProvider;
import app.stats.StatsReporter;
import listener.ListenerWrapper;
import rtk.RtkListener;
import rtk.RtkLocator;
import satellite.SatelliteListener;
import app.scene.DataReporter;
import app.scene.SceneCallback;
import stats.FixStats;
import handler.MessageHandler;
import handler.LooperHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.provider.Settings;

import org.json.JSONObject;

/*
 * GNSS location provider.
 *
 * This class handles:
 *   - GNSS location and satellite status updates
 *   - Soft RTK and HMS RTK locators
 *   - Forged location detection
 *   - Indoor GNSS filtering
 *   - Location dispatching to listeners
 */
public class GpsProvider extends BaseProvider {
    /**
     * Static, so the value read from config by one instance is seen by every GpsProvider; when
     * set, start posts the first gnssTimeoutTask after 100 ms and accepted fixes leave the
     * dispatcher timers running.
     */
    public static boolean keepAlgoSoft;
    public LooperHandle config;
    public MessageHandler handler;
    public final GnssSignalCollector signalCollector;
    public final GnssLossMonitor lossMonitor;
    /**
     * Built around softGnssManager and softLocationListener, so locations it produces go out
     * through listener.onRtkLocation.
     */
    public final LocationDispatcher locationCollector;
    public final GnssAlgoManager softGnssManager;
    public final GnssFenceChecker spoofChecker;
    public final ForgeryFilter forgeryFilter;
    public final IndoorGpsFilter indoorFilter;
    public boolean mainProcess;
    public int updateDelayMs = 10000;  // 10 seconds default update interval
    public int gnssTimeoutMs = 2000;   // 2 seconds GNSS timeout

    // Heartbeat configuration
    public boolean heartbeatEnabled = false;      // Enable heartbeat location reporting
    public int defaultIntervalMs = 300000;        // 5 minutes default heartbeat interval
    public int highFrequencyMs = 10000;           // 10 seconds high-frequency mode
    public int disThreshold = 2000;               // distance threshold
    /**
     * Either defaultIntervalMs or highFrequencyMs; networkListener switches it, and uploadGpsCache
     * uses it as the minimum gap between heartbeat requests.
     */
    public int currentIntervalMs = defaultIntervalMs;
    /**
     * Distance in metres sent as the last field of the gpscache value; it is set from the network
     * fix in networkListener and from a recent cached location in uploadGpsCache.
     */
    public int distance = 0;
    public RtkLocator softLocator;                // Soft RTK
    public HmsLocator hmsLocator;                 // HMS RTK (Huawei/Honor)
    public String rtkScenes = "#5#1#2#";          // RTK scene codes
    public boolean softRtkExpansion;

    /**
     * Elapsed-clock time in ms of the last heartbeat request; 0 lets the first eligible fix send
     * at once.
     */
    public long lastUpdateTime = 0L;
    public LocationCallback locationListener;
    public SatelliteListener satelliteListener;
    // Scene change callback for RTK activation
    public SceneCallback sceneListener = new SceneCallback() {
        @Override
        public long getPriority() {
            return 2L;
        }

        @Override
        public void onSceneChanged(int type) {
            // Only scene change type 2 moves the RTK locators; every other type is ignored.
            if (type != 2) {
                return;
            }
            try {
                // Soft RTK runs in any of the RTK scenes, while the HMS locator runs in scene 5
                // alone.
                int scene = DataReporter.getScene();
                // getScene is matched against rtkScenes, e.g. scene 1 starts softLocator and scene
                // 3 stops it.
                boolean rtk = inRtkScene(scene);
                if (rtk) {
                    // Start RTK when entering scene
                    if (softLocator != null) {
                        softLocator.start();
                    }
                } else {
                    // Stop RTK if leaving scene
                    if (softLocator != null) {
                        softLocator.stop();
                    }
                }

                // Scene code 5: start HMS RTK
                if (DataReporter.scene == 5) {
                    // hmsLocator exists only in the main process when the config and device checks
                    // in the constructor passed, so it may be null here.
                    if (hmsLocator != null) {
                        hmsLocator.start();
                    }
                } else {
                    if (hmsLocator != null) {
                        hmsLocator.stop();
                    }
                }
                Logger.info("gpsloc", "rtk scene:" + DataReporter.scene + "," + rtk);
            } catch (Exception e) {
                Logger.error("gpsloc", e);
            }
        }
    };

    /**
     * request is the looper handle shared by the handler, the collectors, the dispatcher and the
     * config task, so callbacks built here run on it. The anonymous listener fields declared
     * further down are instance initializers, which Java runs before this body, so
     * softLocationListener and rtkListener are already set when they are passed in.
     */
    public GpsProvider(boolean mainProcess, LooperHandle request) {
        this.mainProcess = mainProcess;
        this.config = request;
        this.handler = AppContext.handlerFactory.createHandler(config, null);
        IodRecorder.getInstance().init(config);
        signalCollector = new GnssSignalCollector(request);
        lossMonitor = new GnssLossMonitor(request);
        softGnssManager = new GnssAlgoManager();
        // The algorithm manager is started before the dispatcher and the spoof checker are built,
        // because both take it as an argument.
        softGnssManager.start(mainProcess);

        GnssFenceRestrictor.getInstance().start(request, mainProcess);

        locationCollector = new LocationDispatcher(softGnssManager, softLocationListener, request);
        spoofChecker = new GnssFenceChecker(request, softGnssManager);
        forgeryFilter = new ForgeryFilter();
        indoorFilter = new IndoorGpsFilter();

        // The GNSS listener asks for updates at least 1000 ms apart with no distance limit; start
        // overwrites the time with getIntervalMs before registering.
        locationListener = new LocationListener("location");
        locationListener.setMinTime(1000L);
        locationListener.setMinDistance(0.0);
        // RTK locators and the heartbeat task are set up only in the main process and not for SDK
        // type 12; elsewhere softLocator and hmsLocator stay null and each use is null-checked.
        if (mainProcess) {
            if (HeaderConfig.getSdkType() != 12) {
                String rtkType = ConfigProvider.ConfigStore.getInstance().getString("rtk_type_soft", "amap");
                rtkScenes = ConfigProvider.ConfigStore.getInstance().getString("rtk_type_soft_scene", rtkScenes);
                // softLocator is created whenever rtk_type_soft is non-empty, which includes the
                // default value.
                if (!StringUtils.isEmpty(rtkType)) {
                    softLocator = new GnssSoftLocator();
                    // Initialize RTK service
                    softLocator.init();
                    softLocator.setListener(rtkListener);
                }
                softRtkExpansion = ConfigProvider.ConfigStore.getInstance().getBoolean("softrtk_expansion", true);
                rtkType = ConfigProvider.ConfigStore.getInstance().getString("rtk_type_sys", "");
                // hmsLocator is created only when rtk_type_sys is exactly "hms" and DeviceSupport
                // accepts the device.
                if ("hms".equals(rtkType) && (DeviceSupport.isHuawei() || DeviceSupport.isHonor())) {
                    hmsLocator = new HmsLocator();
                }

                // Heartbeat configuration task
                ConfigProvider.getInstance().registerTask(new EventTask("heartbeat") {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onRun() {
                        JSONObject json = ConfigProvider.ConfigStore.getInstance().getJson("heartbeat", new JSONObject());
                        try {
                            // Each opt call falls back to the current field value, so a missing
                            // key keeps the old setting and a partial JSON updates only the keys
                            // it has.
                            heartbeatEnabled = json.optBoolean("enable", heartbeatEnabled);
                            defaultIntervalMs = json.optInt("default_time", defaultIntervalMs);
                            highFrequencyMs = json.optInt("high_frequency", highFrequencyMs);
                            disThreshold = json.optInt("dis_threshold", disThreshold);
                        } catch (Exception e) {
                        }
                    }
                }, request);

                // keepAlgoSoft is read from config for SDK type 8 alone; elsewhere it keeps
                // whatever value the static already holds.
                if (HeaderConfig.getSdkType() == 8) {
                    keepAlgoSoft = ConfigProvider.ConfigStore.getInstance().getBoolean("keepAlgoSoft", keepAlgoSoft);
                }
            }
        }
    }

    /**
     * The # delimiters keep codes from matching inside longer ones: with "#5#1#2#", type 1 finds
     * "#1#", but type 12 looks for "#12#" and is not found.
     */
    public final boolean inRtkScene(int type) {
        return rtkScenes.contains("#" + type + "#");
    }

    // Network location listener used for heartbeat requests
    public ListenerWrapper networkListener = new ListenerWrapper(2) {
        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps locfps) {
            // Every heartbeat network fix is passed to LocationManager first, even when no
            // distance can be worked out.
            LocationManager.getInstance().onFix(location);
            if (DataReporter.getNetworkLocation() != null && location != null) {
                // Worked case with disThreshold 2000: a gap of 2500 m sets the interval to
                // highFrequencyMs (10000 ms), while 800 m returns it to defaultIntervalMs and
                // clears distance to 0.
                distance = (int) GeoUtils.distance(DataReporter.lastGpsLocation.getLatitude(),
                        DataReporter.lastGpsLocation.getLongitude(), location.getLatitude(), location.getLongitude());
                // Switch frequency based on distance
                if (distance >= disThreshold) {
                    currentIntervalMs = highFrequencyMs;
                } else {
                    currentIntervalMs = defaultIntervalMs;
                    distance = 0;
                }
            }
        }
    };

    @Override
    public void init() {
    }

    @Override
    public boolean isRunning() {
        return isActive();
    }

    @Override
    public void start() {
        try {
            // Register GNSS location listener
            locationListener.setMinTime(getIntervalMs());
            // GNSS fixes are delivered on the config looper, while satellite status below arrives
            // on the handler's looper.
            AppContext.locationService.getClient().registerListener(locationListener, config);

            // Register satellite status listener
            AppContext.locationService.getClient().registerListener(gnssSatelliteListener, handler.getLooper());
            // The dispatcher starts after both client listeners are registered, so it is running
            // before the first fix reaches processLocation.
            locationCollector.start();
            // The guard stops with stop(), so it runs again with each request.
            IodRecorder.getInstance().init(config);
            Logger.info("gpsloc", "req gps update");

            // Start timers
            handler.cancel(heartbeatTask);
            // Cancelling before each post keeps one pending copy of each task when start runs
            // twice.
            handler.postDelayed(heartbeatTask, updateDelayMs);
            handler.cancel(gnssTimeoutTask);
            // The first timeout is shortened to 100 ms when keepAlgoSoft is set; otherwise
            // gnssTimeoutMs, which setHighRate can change.
            handler.postDelayed(gnssTimeoutTask, keepAlgoSoft ? 100L : gnssTimeoutMs);

            // The algorithm manager is told to start only when one of the solver flags is on.
            if (SolverFlags.rtkEnabled || SolverFlags.dgpsEnabled) {
                if (softGnssManager != null) {
                    softGnssManager.sendStart();
                }
            }

            // Registered before the scene check below so later scene changes also reach
            // sceneListener.
            app.scene.DataReporter.register(sceneListener);
            // Clears the no-move counter so repeats seen before this start cannot reject the first
            // fixes of a new request.
            forgeryFilter.reset();

            // Check if already in RTK scene and start if needed
            boolean softRtkActive = inRtkScene(DataReporter.scene);
            // The scene may already be an RTK scene when the request begins, so softLocator is
            // started here rather than waiting for a scene change.
            if (softRtkActive) {
                if (softLocator != null) {
                    softLocator.start();
                }
            }
            Logger.info("gpsloc", "rtk is in scene:" + DataReporter.scene + "," + softRtkActive);
        } catch (Exception e) {
            Logger.error("gpsloc", "gps request error:", e);
        }
    }

    @Override
    public void stop() {
        try {
            // The scene listener is removed first so a scene change during teardown cannot restart
            // softLocator after it is stopped below.
            app.scene.DataReporter.unregister(sceneListener);
            handler.cancel(heartbeatTask);
            handler.cancel(gnssTimeoutTask);
            lossMonitor.stop();
            locationCollector.stopTimers();
            AppContext.locationService.getClient().unregisterListener(gnssSatelliteListener);

            if (softGnssManager != null) {
                softGnssManager.sendPause();
            }
            // The location listener is removed after the satellite listener and the algorithm
            // pause, and before the dispatcher is stopped.
            AppContext.locationService.getClient().unregisterListener(locationListener);
            locationCollector.stop();
            Logger.info("gpsloc", "remove gps update");

            if (softLocator != null) {
                softLocator.stop();
                Logger.info("gpsloc", "remove rkt update");
            }
            if (hmsLocator != null) {
                hmsLocator.stop();
                Logger.info("gpsloc", "remove hms update");
            }
            // Paired with the init in start, so the recorder runs only while a request is active.
            IodRecorder.getInstance().stop();
            indoorFilter.stopTracking();
        } catch (Exception e) {
            Logger.error("gpsloc", "gps remove error:", e);
        }
    }

    @Override
    public void release() {
        // release shuts down the long-lived parts built in the constructor; listener registrations
        // and timers are removed by stop.
        softGnssManager.stop();
        signalCollector.destroy();
        locationCollector.release();
        lossMonitor.stop();
        indoorFilter.stopTracking();
        if (softLocator != null) {
            softLocator.release();
        }
        if (hmsLocator != null) {
            hmsLocator.release();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onForeground(boolean isForeground) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNetworkLocation(AmapLocation location) {
        // Only network-type fixes are forwarded to the algorithm manager; any other AmapLocation
        // subtype is dropped.
        if (location instanceof AmapLocationNetwork) {
            softGnssManager.onFixLocation(location);
        }
    }

    @Override
    public void setHighRate(boolean rate) {
        // High rate gives a 5000 ms heartbeat delay and a 1200 ms GNSS timeout; normal rate gives
        // 10000 ms for both, not the 2000 ms field default.
        updateDelayMs = rate ? 5000 : 10000;
        gnssTimeoutMs = rate ? 1200 : 10000;
        softGnssManager.setHighRate(rate);
    }

    public void setSatelliteListener(SatelliteListener listener) {
        this.satelliteListener = listener;
    }

    /**
     * Processes location updates from the GNSS provider.
     *
     * Runs the forgery, fence, spoof and indoor checks, then dispatches
     * the location and reschedules the timeout tasks.
     */
    public final void processLocation(AmapLocation location) {
        // Invalid fixes return before any stats, recording or filtering.
        if (!AmapLocation.isLocationCorrect(location)) {
            Logger.warn("gpsloc", "gps loc is null");
            return;
        }
        if (DataReporter.hasLocation()) {
            StatsReporter.report(102212);
        } else {
            StatsReporter.report(102207);
        }
        if (DataReporter.isCollecting()) {
            if (DataReporter.highAccuracy) {
                StatsReporter.report(102312);
            } else {
                StatsReporter.report(102307);
            }
        }
        // Every valid fix is recorded before filtering, so rejected fixes are recorded as well.
        IodRecorder.getInstance().record(location);
        String warn = StringUtils.describe(location, null);

        // 1. Filter forged locations
        int skipReason = forgeryFilter.checkForgery(location);
        // -1 means accepted; any other value is the rejection reason and is appended to the
        // description, e.g. warn + "#8" for the no-move case.
        if (skipReason != -1) {
            FixStats.recordResult(1, 1, mainProcess);
            StatsReporter.report(100261);
            StatsReporter.report(110102, (warn + "#" + skipReason).getBytes());
            return;
        }

        // 2. Fence check
        int fenceType = GnssFenceRestrictor.getInstance().checkFence(location);
        // Fence result 1 rejects; result 3 passes but is remembered for the stat recorded below.
        if (fenceType == 1) {
            FixStats.recordResult(1, 2, mainProcess);
            StatsReporter.report(110100, warn.getBytes());
            return;
        }

        // The algorithm manager sees fixes that passed the forgery and fence checks even if the
        // spoof or indoor check later rejects them.
        softGnssManager.onLocation(location);

        // 3. Spoof check
        int cheatType = spoofChecker.checkLocation(location);
        // Like the fence result, spoof result 1 rejects and result 3 passes with a mark.
        if (cheatType == 1) {
            FixStats.recordResult(1, 3, mainProcess);
            StatsReporter.report(110101, warn.getBytes());
            return;
        }

        // Fixes passing the spoof check are cached before the indoor check, so an indoor-rejected
        // fix is still cached.
        LocationManager.getInstance().onCache(location);

        // 4. Filter indoor locations
        int indoorType = indoorFilter.checkIndoor(location);
        // Rejections record first argument 1 with a stage code of 1, 2, 3 or 5 matching the check
        // that failed.
        if (indoorType == 1) {
            FixStats.recordResult(1, 5, mainProcess);
            return;
        }
        // An accepted fix records 3 when either fence or spoof result was 3, otherwise 2.
        if (fenceType == 3 || cheatType == 3) {
            FixStats.recordResult(3, -1, mainProcess);
        } else {
            FixStats.recordResult(2, -1, mainProcess);
        }
        // Stopping the loss monitor here ends what heartbeatTask started when fixes lapsed.
        lossMonitor.stop();
        // The dispatcher gets the fix before the provider listeners.
        locationCollector.dispatch(location);
        notifyListeners(location);
        if (DataReporter.highAccuracy) {
            StatsReporter.report(102213);
        } else {
            StatsReporter.report(102208);
        }
        if (DataReporter.isCollecting()) {
            if (DataReporter.highAccuracy) {
                StatsReporter.report(102313);
            } else {
                StatsReporter.report(102308);
            }
        }
        RecentLocCache.getInstance().add(location);
        StatsReporter.report(106);

        uploadGpsCache(location);
        // With keepAlgoSoft set the dispatcher timers keep running after a GNSS fix.
        if (!keepAlgoSoft) {
            locationCollector.stopTimers();
        }
        // Each accepted fix pushes both deadlines forward, so heartbeatTask runs only after
        // updateDelayMs and gnssTimeoutTask after gnssTimeoutMs with no accepted fix.
        handler.cancel(heartbeatTask);
        handler.postDelayed(heartbeatTask, updateDelayMs);
        handler.cancel(gnssTimeoutTask);
        handler.postDelayed(gnssTimeoutTask, gnssTimeoutMs);
    }

    // Sends the GPS cache with a heartbeat network request
    public final void uploadGpsCache(AmapLocation location) {
        // Nothing is sent unless the heartbeat config enabled it.
        if (!heartbeatEnabled) {
            return;
        }
        if (!AmapLocation.isLocationCorrect(location)) {
            return;
        }
        // Fixes with a positive pcd type are never uploaded.
        if (location.getPcdType() > 0) {
            return;
        }
        // Speed and accuracy limits apply only at the default interval; in high-frequency mode any
        // valid fix can be sent.
        if (currentIntervalMs == defaultIntervalMs) {
            // Speed is in m/s, so 3.6 gives km/h: 28 m/s is 100.8 km/h and is skipped, while 27
            // m/s (97.2 km/h) passes.
            if (location.getSpeed() * 3.6f > 100) {
                return;
            }
            if (location.getAccuracy() > 20) {
                return;
            }
        }
        // Elapsed time is used for the interval gate, while the age field below uses UTC time.
        long now = AppContext.MonotonicClock.getElapsedMs();

        Location cache = AppContext.locationCache.getLastLocation();
        // The cached tick time is divided by 1,000,000 before being compared with the elapsed-ms
        // clock; only a cache entry under 3000 ms old refreshes distance.
        if (cache != null && (now - cache.getLocationTickTime() / 1000000) < 3000) {
            distance = (int) GeoUtils.distance(cache.getLatitude(), cache.getLongitude(),
                    location.getLatitude(), location.getLongitude());
        }

        // Example at the 300000 ms default: a fix 120000 ms after the last send returns here, and
        // one at 300000 ms or later sends.
        if (now - lastUpdateTime < currentIntervalMs) {
            return;
        }

        lastUpdateTime = now;
        // The listener is enabled before the request so the reply reaches networkListener, which
        // may switch the interval.
        networkListener.setEnabled(true);
        HashMap<String, String> extras = new HashMap<>();

        // Seven #-separated fields: latitude and longitude to 6 decimals, speed and accuracy to 1,
        // fix age in whole seconds, the constant 2, and distance; e.g.
        // "39.908765#116.397432#3.3#8.0#1#2#0".
        String gps = String.format("%.6f", location.getLatitude()) + "#" +
                String.format("%.6f", location.getLongitude()) + "#" +
                String.format("%.1f", location.getSpeed()) + "#" +
                String.format("%.1f", location.getAccuracy()) + "#" +
                (AppContext.MonotonicClock.getUtcMs() - location.getLocationUtcTime()) / 1000 + "#" +
                2 + "#" + distance;

        extras.put("gpscache", gps);

        // The request runs on the config looper with gpscache as its only extra.
        AppContext.locationCache.sendRequest(networkListener, config, extras);
    }

    // Removes heartbeat listener
    public final void removeHeartbeat() {
        // Called from heartbeatTask, so the network request ends once accepted fixes have stopped
        // for updateDelayMs.
        AppContext.locationCache.removeRequest(networkListener);
        Logger.info("gpsloc", "request-heartbeat remove");
    }

    // HMS RTK Support (Huawei Mobile Services)
    // Activated when scene code is 5
    public class HmsLocator {
        /**
         * active is set whenever start is called, even when the city check keeps the locator off;
         * stop uses it to decide whether to undo anything.
         */
        public boolean active;
        /**
         * Set only after locator.start, so stop stops the locator only when it was really started.
         */
        public boolean started;
        public long fixTimeoutMs = 10000L;
        public String[] cityCodes;
        public RtkLocator locator;
        public AmapLocation lastLocation;
        /**
         * Keeps only gps fixes of type 14 or 15; lastLocation is updated only when a provider
         * listener exists, which isFixFresh relies on.
         */
        public RtkListener hmsListener = new RtkListener(0) {
            @Override
            public void onLocation(AmapLocation location) {
                if (!AmapLocation.isLocationCorrect(location)) {
                    Logger.warn("gpsloc", "hms loc is null");
                    return;
                }
                // Only GPS locations with fix type 14/15
                if (!"gps".equals(location.getProvider()) ||
                        (15 != location.getType() && 14 != location.getType())) {
                    return;
                }
                if (GpsProvider.this.listener != null) {
                    GpsProvider.this.listener.onRtkLocation(location);
                    lastLocation = location;
                }
            }

            @Override
            public void onStatusChanged(String provider, int status) {
            }

            @Override
            public void onRtkLocation(AmapLocation location) {
            }
        };
        /**
         * Priority 32; while active, every scene change retries start, so a start that failed the
         * city check can succeed later, and a started locator returns at once.
         */
        public SceneCallback sceneCallback = new SceneCallback() {
            @Override
            public long getPriority() {
                return 32L;
            }

            @Override
            public void onSceneChanged(int type) {
                if (active) {
                    start();
                }
            }
        };

        public HmsLocator() {
            // The factory may return null; then no config is read, cityCodes stays null and
            // isInCity is always false.
            locator = LocatorFactory.getInstance().create("9");
            if (locator != null) {
                locator.init();
                locator.setListener(hmsListener);
                JSONObject json = ConfigProvider.ConfigStore.getInstance().getJson("hms", new JSONObject());
                fixTimeoutMs = json.optLong("timeout", fixTimeoutMs);
                String cities = json.optString("city", "");
                // A missing city key gives "", which splits to a single empty entry that isInCity
                // skips.
                cityCodes = cities.split(",");
            }
        }

        public void start() {
            if (started) {
                return;
            }
            active = true;
            app.scene.DataReporter.register(sceneCallback);
            // The scene callback is registered before the city check so a later scene change can
            // retry start.
            if (!isInCity()) {
                return;
            }
            if (locator != null) {
                locator.start();
                started = true;
            }
        }

        /**
         * Undoes a start: active is cleared and sceneCallback removed, and the locator is stopped
         * when the start reached locator.start.
         */
        public void stop() {
            if (!active) {
                return;
            }
            active = false;
            // stop clears both flags, so the next start registers the scene callback again.
            if (started && locator != null) {
                locator.stop();
            }
            app.scene.DataReporter.unregister(sceneCallback);
            started = false;
        }

        public final boolean isInCity() {
            if (cityCodes != null) {
                for (String city : cityCodes) {
                    // Empty entries are skipped, so "a,,b" matches only a or b against
                    // HeaderConfig.getDic.
                    if (!StringUtils.isEmpty(city) && city.equals(HeaderConfig.getDic())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Nothing beyond stop is released; the locator keeps its listener.
         */
        public void release() {
            stop();
        }

        public boolean isFixFresh() {
            // Age uses UTC times: with the 10000 ms default, a fix 4 s old is fresh and one 12 s
            // old is not.
            return lastLocation != null &&
                    (AppContext.MonotonicClock.getUtcMs() - lastLocation.getLocationUtcTime()) < fixTimeoutMs;
        }
    }

    // TIMER TASKS

    // Runs when no GNSS fix arrived in time; removes the heartbeat request
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            // Runs only when no fix was accepted for updateDelayMs since start or the last fix; it
            // starts the loss monitor, which processLocation stops on the next accepted fix.
            StatsReporter.report(110103, null);
            lossMonitor.start();
            removeHeartbeat();
        }
    };

    // Soft GNSS timeout unless the fix status is 2 or 3
    public Runnable gnssTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // 2 and 3 are the result codes processLocation records for accepted fixes; any other
            // status makes the dispatcher handle a GNSS timeout.
            if (2 != FixStats.getStatus() && 3 != FixStats.getStatus()) {
                Logger.info("gpsloc", "soft gnss timeout");
                locationCollector.onGnssTimeout();
            }
        }
    };

    // Satellite status callback
    public StatusCallback gnssSatelliteListener = new StatusCallback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> satellites) {
            if (satelliteListener != null) {
                // The list is copied, so the receiver gets its own list rather than the one the
                // client passed in.
                satelliteListener.onSatelliteChanged(usedInFixCount, meanCn0, new ArrayList<>(satellites));
            }
        }

        @Override
        public void onFirstFix(int ttffMillis) {
        }

        @Override
        public void onStopped() {
        }
    };

    // Network assist callback (for indoor tracking)
    public ListenerWrapper indoorTracker = new ListenerWrapper(256) {
        @Override
        public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
            if (location != null) {
                // The newest network fix is kept for checkIndoor, which ignores it once it is over
                // 5000 ms old.
                indoorFilter.indoorLocation = location;
                StatsReporter.report(102138, location.getServerTraceId().getBytes());
            }
        }
    };

    // Locations from the dispatcher are forwarded to the listener
    public LocationCallback softLocationListener = new LocationCallback() {
        @Override
        public void onLocation(AmapLocation location) {
            // Dispatcher output goes to onRtkLocation, the same callback the RTK listeners use.
            if (GpsProvider.this.listener != null) {
                GpsProvider.this.listener.onRtkLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status) {
        }
    };

    // RTK location/status listener
    public RtkListener rtkListener = new RtkListener(0) {
        @Override
        public void onLocation(AmapLocation location) {
            if (!AmapLocation.isLocationCorrect(location)) {
                Logger.warn("gpsloc", "rtk loc is null");
                return;
            }
            // Only process GPS fix types 14/15 (RTK)
            if (!"gps".equals(location.getProvider()) ||
                    (15 != location.getType() && 14 != location.getType())) {
                return;
            }
            // HMS RTK takes priority if fresh
            if (hmsLocator != null && hmsLocator.isFixFresh()) {
                // Soft RTK fixes are dropped while an HmsLocator fix is younger than its
                // fixTimeoutMs.
                return;
            }
            // A fix that passes is sent to onRtkLocation, not through processLocation.
            if (GpsProvider.this.listener != null) {
                GpsProvider.this.listener.onRtkLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status) {
        }

        @Override
        public void onRtkLocation(AmapLocation location) {
        }
    };

    // INNER CLASSES

    public class IndoorGpsFilter {
        /**
         * True while indoorTracker has a request open; it keeps start and stop tracking from
         * adding or removing twice.
         */
        public boolean enabled;
        public AmapLocationNetwork indoorLocation;
        /**
         * Read once at construction; when false checkIndoor accepts every fix and never starts
         * tracking.
         */
        public boolean skipIndoor;

        public IndoorGpsFilter() {
            try {
                skipIndoor = ConfigProvider.ConfigStore.getInstance().getBoolean("skipIndoorGps", false);
                Logger.info("gpsloc", "indoor gnss float:" + skipIndoor);
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Returns 1 to reject the fix and -1 to accept it. Worked case: filter on, gps fix, not
         * indoor, iodScene 1, confidence 85, a network fix 3 s old with retype "-1" and resubtype
         * "7", location known and mode not 1: a 120 m gap rejects, a 30 m gap accepts.
         */
        public int checkIndoor(AmapLocation location) {
            if (!skipIndoor) {
                return -1;
            }
            // Non-gps fixes and an indoor state end tracking and accept the fix.
            if (location == null || !"gps".equals(location.getProvider()) || DataReporter.isIndoor()) {
                stopTracking();
                return -1;
            }
            // Tracking starts only when iodScene is 1 and iodConfidence is at least 80. In every other
            // case the network request is removed.
            if (DataReporter.iodScene != 1 || DataReporter.iodConfidence < 80) {
                stopTracking();
                return -1;
            }
            StatsReporter.report(102136);
            startTracking();
            // A missing or stale network fix accepts the GNSS fix but leaves tracking on so a
            // fresh one can arrive.
            if (indoorLocation == null || AppContext.MonotonicClock.getUtcMs() - indoorLocation.getLocationUtcTime() > 5000) {
                return -1;
            }
            String type = indoorLocation.getRetype();
            String subType = indoorLocation.getResubtype();
            // Only a network fix with retype "-1" and resubtype "7" can lead to a rejection.
            if (!"-1".equals(type) || !"7".equals(subType)) {
                return -1;
            }
            // Settings.Secure.LOCATION_MODE 1 is LOCATION_MODE_SENSORS_ONLY; in that mode, or with
            // no location known, tracking stops and the fix is accepted.
            if (DataReporter.hasLocation() && Settings.Secure.getInt(
                    AppContext.appContext.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 1) {
                double distance = GeoUtils.distance(indoorLocation.getLatitude(), indoorLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude());
                // A GNSS fix within 50 m of the network fix is accepted; only a larger gap rejects
                // it.
                if (distance < 50) {
                    return -1;
                }
                StatsReporter.report(102137);
                return 1;
            }
            stopTracking();
            return -1;
        }

        public final void startTracking() {
            if (!enabled) {
                // The 5000 ms request interval matches the 5000 ms freshness limit in checkIndoor.
                indoorTracker.setIntervalMs(5000);
                indoorTracker.setEnabled(true);
                AppContext.locationCache.addRequest(indoorTracker, false, config);
                enabled = true;
            }
        }

        /**
         * Called from stop and release as well as from checkIndoor, so it must tolerate being
         * called when nothing is tracked.
         */
        public final void stopTracking() {
            if (enabled) {
                AppContext.locationCache.removeRequest(indoorTracker);
                enabled = false;
            }
        }
    }

    public class ForgeryFilter {
        /**
         * Updated only when checkForgery returns -1, so isSameFix compares against the last
         * accepted fix rather than the last one seen.
         */
        public AmapLocation lastAccepted;
        public boolean xiaomiEnabled = false;  // Xiaomi fake detection
        public boolean vivoEnabled = true;     // vivo fake detection
        public boolean commonEnabled = false;  // common fake detection
        /**
         * Its repeat counter lasts across fixes and is cleared by reset when start runs.
         */
        public final NoMoveFilter noMoveFilter = new NoMoveFilter();

        public ForgeryFilter() {
            try {
                JSONObject json = ConfigProvider.ConfigStore.getInstance().getJson("forgery", new JSONObject());
                xiaomiEnabled = json.optBoolean("xiaomi", xiaomiEnabled);
                vivoEnabled = json.optBoolean("vivo", vivoEnabled);
                commonEnabled = json.optBoolean("common", commonEnabled);
                Logger.info("gpsloc", "eanble:," + (xiaomiEnabled ? 1 : 0) + "," + (vivoEnabled ? 1 : 0) + "," + (commonEnabled ? 1 : 0));
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        /**
         * Returns -1 to accept, or a reason: 1 to 3 from the device branches, 4 to 7 from the
         * common checks, 8 from the no-move filter. Only one device branch runs, chosen by
         * DeviceSupport in order, and a device outside them starts from -1.
         */
        public int checkForgery(AmapLocation location) {
            if (location == null) {
                return -1;
            }

            // While the network is connected every fix is accepted at once: the no-move filter is
            // not fed and lastAccepted is not updated.
            if (NetworkState.getState() == NetworkState.CONNECTED) {
                return -1;
            }

            // Starts at 1, so in the first branch a fix keeps reason 1 only when its sub type is
            // 768.
            int type = 1;

            // Huawei/Honor: flagged by sub type 768
            if (DeviceSupport.isHuawei() || DeviceSupport.isHonor()) {
                if (location.getSubType() != 768) {
                    type = -1;
                }
            }
            // Xiaomi fake detection
            else if (DeviceSupport.isXiaomi() && xiaomiEnabled) {
                // In the second branch accuracy of 1000 or more gives reason 2; 999.9 is accepted.
                if (location.getAccuracy() >= 1000) {
                    type = 2;
                } else {
                    type = -1;
                }
            }
            // vivo fake detection
            else if (DeviceSupport.isVivo() && vivoEnabled) {
                // vivo location: satelliteCount == 1 || satelliteCount == 31, altitude == 0
                int satellites = location.getOptAttrInt("satelliteCount", 0);
                if ((satellites == 1 || satellites == 31) && location.getAltitude() == 0) {
                    // Worked case: satelliteCount 31, altitude 0 and accuracy 25 give reason 3;
                    // accuracy 26 with the same values is accepted.
                    if (location.getAccuracy() >= 40 ||
                            location.getAccuracy() == 25 || location.getAccuracy() == 29 || location.getAccuracy() == 30) {
                        type = 3;
                    } else {
                        type = -1;
                    }
                } else {
                    type = -1;
                }
            }
            // Other devices
            else {
                type = -1;
            }

            // The common checks run only for fixes the device branch accepted, in order, and stop
            // at the first match.
            if (commonEnabled && type == -1) {
                int subType = location.getSubType();
                if (subType == 769) {
                    type = 4;
                } else if (subType == 771 && location.getAccuracy() > 1000) {
                    type = 5;
                } else if (location.getOptAttrInt("satelliteCount", 0) == 0 && location.getSpeed() == 0 && location.getBearing() == 0) {
                    type = 6;
                } else if (isSameFix(lastAccepted, location)) {
                    type = 7;
                }
            }

            // The no-move filter sees only fixes every earlier check accepted, so rejected fixes
            // do not change its count.
            if (type == -1 && noMoveFilter.isNoMove(location)) {
                StatsReporter.report(102410);
                type = 8;
            }

            if (type == -1) {
                lastAccepted = location;
            }
            return type;
        }

        public void reset() {
            noMoveFilter.reset();
        }

        /**
         * Null on either side means not the same, so the first fix after construction never
         * matches.
         */
        public final boolean isSameFix(AmapLocation previous, AmapLocation current) {
            if (previous == null || current == null) {
                return false;
            }
            // Values are scaled by 10^7 and truncated to int, so two fixes match when they agree
            // at that resolution, e.g. 39.12345678 and 39.12345671 both give 391234567.
            int prevAccuracy = (int) (previous.getAccuracy() * 10000000.0f);
            int prevLat = (int) (previous.getLatitude() * 10000000.0d);
            int prevLon = (int) (previous.getLongitude() * 10000000.0d);

            int curAccuracy = (int) (current.getAccuracy() * 10000000.0f);
            int curLat = (int) (current.getLatitude() * 10000000.0d);
            int curLon = (int) (current.getLongitude() * 10000000.0d);

            // All three scaled values must be equal; a change in accuracy alone makes the fixes
            // differ.
            return prevAccuracy == curAccuracy && prevLat == curLat && prevLon == curLon;
        }
    }

    public static class NoMoveFilter {
        public AmapLocation lastNoMoveLocation;
        /**
         * Counts consecutive exact repeats of a moving fix; the filter trips once it reaches
         * filterSize.
         */
        public int sameCount = 0;
        /**
         * 0 or less turns the filter off; 1 to 4 are raised to 5 and larger values are kept, e.g.
         * 3 gives 5 and 8 gives 8.
         */
        public final int filterSize;

        public NoMoveFilter() {
            int size = ConfigProvider.ConfigStore.getInstance().getInt("gnssfilter_nmsize", 0);
            // Sizes between 1 and 4 are raised to 5
            filterSize = size > 0 && size < 5 ? 5 : size;
        }

        /**
         * With the filter off there is no state to clear.
         */
        public void reset() {
            if (filterSize <= 0) {
                return;
            }
            lastNoMoveLocation = null;
            sameCount = 0;
        }

        /**
         * Returns true for a fix repeating the previous one exactly in position, accuracy,
         * altitude, speed and bearing while speed is above 5.5 m/s. With filterSize 5 the first
         * fix is stored, the next five copies count 1 to 5, and the fifth copy and later ones
         * return true.
         */
        public boolean isNoMove(AmapLocation location) {
            if (filterSize <= 0) {
                return false;
            }
            Location last = lastNoMoveLocation;
            // A null fix, no previous fix, or speed of 5.5 or less clears the count, since a
            // stationary device is expected to repeat positions.
            if (location != null && last != null && location.getSpeed() > 5.5) {
                if (location.getLatitude() == last.getLatitude()
                        && location.getLongitude() == last.getLongitude()
                        && location.getAccuracy() == last.getAccuracy()
                        && location.getAltitude() == last.getAltitude()
                        && location.getSpeed() == last.getSpeed()
                        && location.getBearing() == last.getBearing()) {
                    sameCount++;
                    // Once the threshold is reached the method returns early without storing the
                    // fix, which equals the stored one anyway; the debug line is written only on
                    // the first trip.
                    if (sameCount >= filterSize) {
                        if (sameCount == filterSize) {
                            Logger.debug("gpsloc", "gnss-nomove filter:" + sameCount + "#" + (int) (location.getLatitude() * 1000000) + "#" + (int) (location.getLongitude() * 1000000));
                        }
                        return true;
                    }
                }
            } else {
                // Recovery is logged only when the count went past filterSize, i.e. at least one
                // repeat beyond the one that tripped the filter.
                if (sameCount > filterSize) {
                    Logger.debug("gpsloc", "gnss-nomove recover");
                }
                sameCount = 0;
            }
            // The stored fix is replaced on every non-tripping call, including ones that cleared
            // the count.
            lastNoMoveLocation = location;
            return false;
        }
    }

    class LocationListener extends LocationCallback {

        public LocationListener(String name) {
            super(name);
        }

        /**
         * processLocation is wrapped so an exception while screening one fix is logged and not
         * thrown back into the location client.
         */
        @Override
        public void onLocationChanged(AmapLocation loc) {
            try {
                processLocation(loc);
            } catch (Exception e) {
                Logger.error("gpsloc", e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Every disabled provider is reported, and the gps provider also gets a log line and a
            // separate stat.
            if ("gps".equals(provider)) {
                Logger.info("gpsloc", "gps closed");
                StatsReporter.report(111);
            }
            StatsReporter.report(110146, ("provider disable:" + provider).getBytes());
        }

        @Override
        public void onProviderEnabled(String provider) {
            StatsReporter.report(110145, ("provider enable:" + provider).getBytes());
        }

        @Override
        public void onStatusChanged(String provider, int status) {
            // Status changes are passed on to the provider listener when one is set.
            if (GpsProvider.this.listener != null) {
                GpsProvider.this.listener.onStatusChanged(provider, status);
            }
        }

    }
}
