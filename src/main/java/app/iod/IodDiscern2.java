/*
 * Classifies each location update into an iod value with a confidence, kept in iod and
 * iodConfidence and saved through the solver. onConfigured has to run first: it prepares the model
 * files, initialises the solver with thresholds read from preferences, builds the strategies and
 * sets ready, and until then the other callbacks return at once. onCachedLocation passes correct
 * GPS fixes to the strategies and the solver. onLocationUpdate picks a result from a good GPS fix,
 * the GPS or GNSS strategy, road hints or network semantics, then writes it onto the location and
 * publishes it. onPause and onStop stop the strategies and reset the result.
 */
package app.iod;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.nl.NetworkLocatorParam;
import com.amap.location.support.util.CloudSdkUtils;
import com.amap.location.type.location.Location;

import java.io.File;
import java.util.List;

import handler.MessageHandler;
import handler.LooperHandle;
import app.device.AppContext;
import app.scene.DataReporter;
import app.prefs.Preferences;
import app.ephemeris.EphemerisListener;
import app.ephemeris.EphemerisManager;
import app.location.api.MeasurementsCallback;
import app.location.api.StatusCallback;
import app.guard.LocationGuarder;
import app.header.HeaderConfig;
import listener.ListenerWrapper;
import app.log.Logger;
import app.model.ModelLoader;
import app.net.DeviceSupport;
import app.net.FileUtils;
import app.net.StringUtils;
import app.stats.StatsReporter;

public class IodDiscern2 implements LocationManager.LocationDelegate {
    public boolean strictMode;
    /**
     * Lowest speed at which isGoodGpsFix accepts a GPS fix; slower fixes leave the decision to the
     * strategies.
     */
    private static final double ACTIVITY_SPEED = 2.8;
    private static final String TAG = "IodDiscern2";

    /**
     * Used twice by the strategies: a cached GPS fix counts only within this many ms, and a
     * strategy result is reused for 200 ms less than this, e.g. 2000 gives reuse for up to 1800
     * ms.
     */
    public int fixTimeoutMs = 2000;
    public boolean gnssEnabled;
    public String region;
    public boolean ready;
    public boolean active;
    public boolean inFence;
    public LooperHandle looper;
    public MessageHandler handler;
    public GpsStrategy gpsStrategy;
    public NetworkStrategy networkStrategy;
    public GnssStrategy gnssStrategy;
    public ModelLoader cn0Model;
    /**
     * -1 in both fields means no result; they change only through updateIod and the reset in
     * onPause.
     */
    public int iod = -1;
    public int iodConfidence = -1;

    public IodDiscern2(int timeoutMs, boolean gnss, boolean strict, String region) {
        fixTimeoutMs = timeoutMs;
        gnssEnabled = gnss;
        strictMode = strict;
        this.region = region;
    }

    @Override
    public void onFenceChanged(boolean inFence) {
        // The in-fence flag is what enables the fence-specific overrides in onLocationUpdate.
        this.inFence = inFence;
    }

    @Override
    public void onConfigured(LooperHandle config) {
        looper = config;
        handler = AppContext.cacheFactory.createHandler(config, null);
        // With SDK type 8, a model archive in the working directory, named by the iod_model_name
        // cloud setting or iod_model.zip by default, is unzipped before the asset copy.
        if (HeaderConfig.getSdkType() == 8) {
            String targetPath = System.getProperty("user.dir") + File.separator + CloudSdkUtils.getString("iod_model_name", "iod_model.zip");
            File targetFile = new File(targetPath);
            FileUtils.unzip(targetFile.getAbsolutePath(), ".", true);
        }
        // The result of this copy gates all later setup: if it fails the solver is not
        // initialised, ready stays false and every callback returns without work.
        boolean assetLoaded = FileUtils.copyAsset("model/GDRF",
                FileUtils.baseDir + "/gnss/model/GDRF");
        if (HeaderConfig.sdkType == 8) {
            Logger.d(TAG, "init release model success: " + assetLoaded);
        }
        // This model load is separate from the solver init below; on success its result string is
        // stored under iod_model_settings, which getThresholds reads whenever it next runs.
        cn0Model = new ModelLoader(config, "gnss_cn0_model", CloudSdkUtils.getString("model_url", "https://models.example/model/get")) {
            @Override
            public int getModelId() {
                return 0;
            }

            @Override
            public int getAreaLevel() {
                return 3;
            }

            @Override
            public void onModelReady(boolean success, long modelId, String result) {
                if (success) {
                    Preferences.putString("iod_model_settings", result);
                }
            }
        };
        cn0Model.loadModel(false);
        if (assetLoaded) {
            // solver.initModel has to return 1 for the strategies to be built and ready set; any
            // other value is only logged.
            double[] thresholds = this.getThresholds();
            int initResult = AppContext.solver.initModel(FileUtils.baseDir + "/gnss/model/GDRF", thresholds);
            if (initResult == 1) {
                gpsStrategy = new GpsStrategy();
                networkStrategy = new NetworkStrategy();
                // GnssStrategy exists only when gnssEnabled is set, which is why every use of it
                // checks for null.
                if (gnssEnabled) {
                    gnssStrategy = new GnssStrategy();
                }
                // Registered on the looper so ephemeris files reach the solver; onStop removes
                // this listener.
                EphemerisManager.getInstance().addListener(ephemerisListener, looper);
                ready = true;
            } else {
                Logger.w(TAG, "init : " + initResult);
            }
            if (HeaderConfig.sdkType == 8) {
                Logger.d(TAG, "init iod success: " + initResult);
            }
        } else {
            Logger.w(TAG, "assets is: " + assetLoaded);
        }
    }

    @Override
    public void onCachedLocation(AmapLocation location) {
        // Only GPS fixes that pass isLocationCorrect are kept; they become lastLocation for both
        // strategies, where GpsStrategy checks their age and GnssStrategy uses them as the
        // position for measurements.
        if (ready && AmapLocation.isLocationCorrect(location)) {
            String provider = location.getProvider();
            if ("gps".equals(provider)) {
                gpsStrategy.setLocation(location);
                if (gnssStrategy != null) {
                    gnssStrategy.setLocation(location);
                }
                AppContext.solver.feedGps(location.getLocationUtcTime(),
                        AppContext.MonotonicClock.now(), location.getLatitude(), location.getLongitude(),
                        location.getAltitude(), location.getSpeed(), location.getBearing(), location.getAccuracy());
            }
        }
    }

    @Override
    public void onFixResult(AmapLocation location, boolean fixed) {
    }

    /**
     * Requires a GPS fix with accuracy at most 10 and speed at least ACTIVITY_SPEED, e.g. accuracy
     * 8 with speed 3.0 passes and speed 2.5 fails; on devices DeviceSupport flags, strict mode
     * also rejects subtype 770.
     */
    public final boolean isGoodGpsFix(AmapLocation location) {
        return location != null && "gps".equals(location.getProvider()) && location.getAccuracy() <= 10.0F
                && location.getSpeed() >= ACTIVITY_SPEED
                && (!DeviceSupport.isHuaweiOrHonor() || location.getSubType() != 770 || !strictMode);
    }

    /**
     * Expects four comma-separated doubles; fewer parts keep all defaults and extra parts are
     * ignored. A parse error is logged and values parsed before it stay, e.g. "25,8,bad,7" gives
     * {25, 8, 28.41, 7.75}.
     */
    public final double[] getThresholds() {
        double[] defaults = {26.87, 8.56, 28.41, 7.75};
        try {
            String settings = Preferences.getString("iod_model_settings", "");
            if (!StringUtils.isEmpty(settings)) {
                String[] parts = settings.split(",");
                if (parts.length >= 4) {
                    defaults[0] = Double.parseDouble(parts[0]);
                    defaults[1] = Double.parseDouble(parts[1]);
                    defaults[2] = Double.parseDouble(parts[2]);
                    defaults[3] = Double.parseDouble(parts[3]);
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return defaults;
    }

    public EphemerisListener ephemerisListener = new EphemerisListener() {
        @Override
        public void onEphemerisReady(String path, String source) {
            // Empty paths are skipped; a Throwable from loadEphemeris is swallowed and the log
            // line then shows result 0.
            if (StringUtils.isEmpty(path)) {
                return;
            }
            int result = 0;
            try {
                result = AppContext.solver.loadEphemeris(path);
            } catch (Throwable ignored) {
            }
            Logger.i(TAG, " Ephemeris filePath:" + path + ", " + source + ", rtkNavOk :" + result);
        }
    };

    @Override
    public void onStop() {
        if (!ready) {
            return;
        }
        // onPause clears active, stops the strategies and resets iod. It must run before ready is
        // cleared, because it returns early when ready is false.
        onPause();
        EphemerisManager.getInstance().removeListener(ephemerisListener);
        ready = false;
    }

    /**
     * Deactivates: only when ready and active does it stop every strategy and reset iod and
     * confidence to -1.
     */
    @Override
    public void onPause() {
        if (!ready) {
            return;
        }
        if (!active) {
            return;
        }
        active = false;
        stopStrategies();
        iod = -1;
        iodConfidence = -1;
    }

    /**
     * Road hints from DataReporter apply only while navigating and while its scene is not 7.
     */
    private boolean isAssistAvailable() {
        return DataReporter.isNavigating() && DataReporter.scene != 7;
    }

    @Override
    public void onLocationUpdate(AmapLocation location) {
        if (!ready) {
            return;
        }
        if (!AmapLocation.isLocationCorrect(location)) {
            return;
        }
        // Set on every accepted update so that onPause has something to stop.
        active = true;
        long now = AppContext.MonotonicClock.now();
        String provider = location.getProvider();
        // Used only by the single-point re-check near the end, which starts from 2 and may lower
        // it to 0.
        int defaultIod = 2;
        int finalIod;
        int finalConfidence;
        AmapLocationNetwork networkLocation;
        // A good fix settles the result at 2/100, saved, and stops all strategies because nothing
        // more is needed.
        if (isGoodGpsFix(location)) {
            finalIod = 2;
            finalConfidence = 100;
            updateIod(now, finalIod, finalConfidence, true);
            stopStrategies();
        } else if (gpsStrategy.resolveIod(now)) {
            finalIod = iod;
            finalConfidence = iodConfidence;
            if (gnssStrategy != null) {
                gnssStrategy.stop();
            }

            // Inside a specific fence and with the reporter in state 7 or mode 4, a weak 2
            // (confidence under 80) at speed under 1.4 is overridden to 1/104 and saved.
            if (inFence && (DataReporter.getScene() == 7 || DataReporter.scene == 4)
                    && finalIod == 2 && finalConfidence < 80 && location.getSpeed() < 1.4) {
                updateIod(now, 1, 104, true);
                finalIod = 1;
                finalConfidence = 104;
            }

            // 结合网络定位结果修正iod
            networkLocation = AppContext.networkService.getNetworkLocation();
            // Only a result of 1 or 0 is refined here, and parkInfo wins over the retype checks.
            // These refinements change only finalIod and finalConfidence and not the fields, so
            // the scence attribute and the location's iod can differ.
            if ((finalIod == 1 || finalIod == 0) && networkLocation != null) {
                String retype = networkLocation.getRetype();
                String resubtype = networkLocation.getResubtype();
                if (networkLocation.has("parkInfo")) {
                    finalIod = 5;
                    finalConfidence = 70;
                } else if ("3".equals(retype) && "2".equals(resubtype)) {
                    finalIod = 3;
                    finalConfidence = 90;
                } else if ("3".equals(retype) && "4".equals(resubtype)) {
                    finalIod = 4;
                    finalConfidence = 90;
                }
            }
        } else if (!"gps".equals(provider)) {
            //非GPS定位结果先取gnss的结果
            if (gnssStrategy != null && gnssStrategy.resolveIod(now)) {
                finalIod = iod;
                finalConfidence = iodConfidence;
            } else if (isRampRoad()) {
                finalIod = 1;
                finalConfidence = 101;
                updateIod(now, 1, 101, true);
            } else if (isHighwayRoad()) {
                finalIod = 2;
                finalConfidence = 102;
                updateIod(now, 2, 102, true);
            } else if (isAssistAvailable() && LocationGuarder.getInstance().isTrackerReady()) {
                finalIod = 2;
                finalConfidence = 103;
                updateIod(now, 2, 103, true);
            } else {
                finalIod = 1;
                finalConfidence = 50;
                updateIod(now, 1, 50, true);
            }
            networkLocation = AppContext.networkService.getNetworkLocation();
            // In this branch any result except 2 is refined, a wider set than the GPS branch,
            // which refines only 1 and 0.
            if (finalIod != 2 && networkLocation != null) {
                String retype = networkLocation.getRetype();
                String resubtype = networkLocation.getResubtype();
                if (networkLocation.has("parkInfo")) {
                    finalIod = 5;
                    finalConfidence = 70;
                } else if ("3".equals(retype) && "2".equals(resubtype)) {
                    finalIod = 3;
                    finalConfidence = 90;
                } else if ("3".equals(retype) && "4".equals(resubtype)) {
                    finalIod = 4;
                    finalConfidence = 90;
                }
            }
        } else {
            // A GPS fix that is not good and that the GPS strategy could not resolve gives -1, so
            // the attributes become -1 and nothing is published to NetworkLocatorParam.
            finalIod = -1;
            finalConfidence = -1;
        }

        // 单点场景结合道路信息重新判定
        if (finalIod == 1 && DataReporter.isInModelBounds(region) && LocationGuarder.getInstance().isTrackerReady()
                && !isRampRoad()) {
            // This runs after both branches, on a scene still at 1. It becomes 0 unless the road
            // is a highway outside a specific fence, in which case it becomes 2. A ramp never
            // reaches here. The confidence becomes 105 either way.
            if (!isHighwayRoad() || inFence) {
                // A highway match keeps defaultIod at 2 only outside the fence; inside the fence
                // or off a highway it drops to 0.
                defaultIod = 0;
            }
            updateIod(now, defaultIod, 105, true);
            finalConfidence = 105;
            finalIod = defaultIod;
        }
        // A final 0 is written as -1 to both attributes, while setIod and setIodConfidence take
        // the fields and are -1 only when finalIod is -1, e.g. finalIod 5 from parkInfo over a
        // field iod of 1 gives scence 5 but iod 1.
        location.putOptAttr("scence", finalIod == 0 ? -1 : finalIod);
        location.putOptAttr("confidence", finalIod == 0 ? -1 : finalConfidence);
        location.setIod(finalIod == -1 ? -1 : iod);
        location.setIodConfidence(finalIod == -1 ? -1 : iodConfidence);
        // Reported on every accepted update, including the -1 case.
        DataReporter.reportCommand("cmdappiod", iod, iodConfidence, null);
        // May start or stop network listening depending on the current iod.
        networkStrategy.onLocation(location);
        if (finalIod != -1) {
            // Published as "iod,confidence", e.g. "2,100".
            String iodStr = iod + "," + iodConfidence;
            NetworkLocatorParam.getInstance().put("iod", iodStr);
        }
    }

    /**
     * Each stop is guarded by its strategy's started flag, so calling this on stopped strategies
     * does nothing.
     */
    public final void stopStrategies() {
        networkStrategy.stop();
        gpsStrategy.stop();
        if (gnssStrategy != null) {
            gnssStrategy.stop();
        }
    }

    public final boolean isHighwayRoad() {
        // True when hints are available, the reporter's last location is within 3000 of uptime,
        // and its road class is 0 to 2, its link type is 4 or its form way is 3, 6 or 8.
        return isAssistAvailable() &&
            DataReporter.getLastLocation() != null &&
            AppContext.MonotonicClock.uptime() - DataReporter.lastLocation.getLocationUtcTime() <= 3000 &&
            (DataReporter.lastLocation.getRoadClass() == 0 ||
                DataReporter.lastLocation.getRoadClass() == 1 ||
                DataReporter.lastLocation.getRoadClass() == 2 ||
                DataReporter.lastLocation.getLinkType() == 4 ||
                DataReporter.lastLocation.getFormWay() == 3 ||
                DataReporter.lastLocation.getFormWay() == 6 ||
                DataReporter.lastLocation.getFormWay() == 8);
    }

    public final boolean isRampRoad() {
        // Same availability and 3000 freshness rule as isHighwayRoad, but matching only link type
        // 2.
        return isAssistAvailable() &&
                DataReporter.getLastLocation() != null &&
                AppContext.MonotonicClock.uptime() - DataReporter.lastLocation.getLocationUtcTime() <= 3000 &&
                DataReporter.lastLocation.getLinkType() == 2;
    }

    /**
     * 更新 iod 值和置信度，并可选地保存
     *
     * @param timestamp   时间戳，用于记录 iod 更新的时刻
     * @param newIod      新的 iod 值
     * @param newConfidence 新的置信度值
     * @param save        是否保存新的 iod 值
     */
    private void updateIod(long timestamp, int newIod, int newConfidence, boolean save) {
        // Solver results from measurements or satellites pass save as false; every other caller
        // passes true.
        iod = newIod;
        iodConfidence = newConfidence;
        if (save) {
            AppContext.solver.saveIod(timestamp, iod, iodConfidence);
        }
    }

    /**
     * Takes its result from raw GNSS measurements; start registers the measurements callback and
     * stop unregisters it.
     */
    public class GnssStrategy extends IodStrategy {

        @Override
        public void onStart() {
            AppContext.locationProvider.getLocationManager().registerMeasurementsCallback(gnssListener, looper);
        }

        @Override
        public void onStop() {
            AppContext.locationProvider.getLocationManager().unregisterMeasurementsCallback(gnssListener);
        }

        public boolean resolveIod(long curTime) {
            // Registers the callback on the first call only; later calls do nothing.
            start();

            // lastIodTime starts at 0, so the first call always goes on to compute.
            if (curTime - lastIodTime <= fixTimeoutMs - 200) {
                return true;
            }

            Object[] gnssData = AppContext.locationProvider.getLocationManager().getExtraObjects();
            // Needs the measurement list at index 0, the clock at index 1 and a cached fix for the
            // position; otherwise it returns false and the caller falls back.
            if (gnssData != null && gnssData.length >= 2 && lastLocation != null) {
                int[] result = new int[]{-1, -1};
                AppContext.solver.updateMeasurements((List<AmapGnssMeasurement>) gnssData[0],
                        (AmapGnssClock) gnssData[1], curTime, lastLocation.getLatitude(), lastLocation.getLongitude(),
                        lastLocation.getAltitude(), result);
                // The solver fills result with the iod and its confidence; they are stored
                // unsaved.
                updateIod(curTime, result[0], result[1], false);
                lastIodTime = curTime;
                return true;
            }
            return false;
        }

        public MeasurementsCallback gnssListener = new MeasurementsCallback() {
            @Override
            public void onStatusChanged(int status) {

            }

            @Override
            public void onMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock) {

            }
        };
    }

    /**
     * Takes its result from a fresh good GPS fix or from the current satellite list; start
     * registers the status callback and stop unregisters it.
     */
    public class GpsStrategy extends IodStrategy {

        @Override
        public void onStart() {
            AppContext.locationProvider.getLocationManager().registerStatusCallback(gpsListener, looper);
        }

        @Override
        public void onStop() {
            AppContext.locationProvider.getLocationManager().unregisterStatusCallback(gpsListener);
        }

        @Override
        public void setLocation(AmapLocation location) {
            lastLocation = location;
            lastLocationTime = AppContext.MonotonicClock.now();
        }

        public boolean resolveIod(long curTime) {
            start();

            if (curTime - lastIodTime <= fixTimeoutMs - 200) {
                return true;
            }

            // 有效定位是否可用
            if (lastLocation != null
                    && curTime - lastLocationTime <= fixTimeoutMs
                    && isGoodGpsFix(lastLocation)) {
                updateIod(curTime, 2, 100, true);
                lastIodTime = curTime;
                return true;
            }

            // Without a recent good fix, the satellite list goes to the solver, which fills result
            // with iod and confidence; a null list returns false.
            if (AppContext.locationProvider.getLocationManager().getSatellites() != null) {
                int[] result = new int[]{-1, -1};
                AppContext.solver.updateSatellites(AppContext.locationProvider.getLocationManager().getSatellites(),
                        curTime, result);
                updateIod(curTime, result[0], result[1], false);
                lastIodTime = curTime;
                return true;
            }
            return false;
        }

        public StatusCallback gpsListener = new StatusCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onFirstFix(int ttff) {
            }

            @Override
            public void onSatelliteChanged(int numSv, float cn0Mean, List<AmapSatellite> satellites) {
            }

            @Override
            public void onStopped() {
            }
        };
    }

    /**
     * Controls a network location listener with a 3000 ms interval that is created disabled;
     * started makes start and stop idempotent.
     */
    public class NetworkStrategy {
        public boolean started;
        public ListenerWrapper networkRequest = new ListenerWrapper(32) {
            @Override
            public void onNetworkLocation(AmapLocationNetwork location, AmapFps fps) {
                if (location == null) {
                    return;
                }
                // The callback only reports statistics; results are read later through
                // networkService.getNetworkLocation.
                StatsReporter.report(100824);
                if (location.getLocType() == 1) {
                    StatsReporter.report(100825);
                }
            }
        };

        public NetworkStrategy() {
            networkRequest.intervalMs = 3000;
            networkRequest.setEnabled(false);
        }

        public final void start() {
            if (started) {
                return;
            }
            // A failed canStart leaves started false, so a later onLocation can retry.
            if (!canStart()) {
                return;
            }
            AppContext.networkService.startNetworkListen(networkRequest, false, looper);
            started = true;
        }

        public void onLocation(AmapLocation location) {
            // A network-provided location stops listening and is not enriched.
            if (location instanceof AmapLocationNetwork) {
                stop();
                return;
            }

            // The latest network location lends its semantics and parkInfo to this location;
            // without one, an iod of 1 or 0 starts listening so that later updates can use it.
            Location nl = AppContext.networkService.getNetworkLocation();
            if (nl != null) {
                location.setSemantics(nl.getSemantics());
                byte[] parkInfo = (byte[]) nl.getOptAttr("parkInfo");
                if (parkInfo != null) {
                    location.putOptAttr("parkInfo", parkInfo);
                }
            } else if (iod == 1 || iod == 0) {
                start();
            }

            // An iod of 2 needs no network help, so listening stops even if it was just started
            // above.
            if (iod == 2) {
                stop();
            }
        }

        public final void stop() {
            if (!started) {
                return;
            }
            AppContext.networkService.stopNetworkListen(networkRequest);
            started = false;
        }

        public final boolean canStart() {
            // Each failed precondition reports a stat code and blocks the start; the GPS provider,
            // the network provider and DataReporter readiness are checked in that order.
            if (!AppContext.locationProvider.getLocationManager().isGpsProviderEnabled()) {
                StatsReporter.report(100832);
                return false;
            }
            if (!AppContext.locationProvider.getGnssManager().isNetworkProviderEnabled()) {
                StatsReporter.report(100830);
                return false;
            }
            if (!DataReporter.isReady()) {
                StatsReporter.report(100830);
                return false;
            }
            return true;
        }
    }

    /**
     * Base for the GPS and GNSS strategies: start and stop run the onStart and onStop hooks once
     * per change of started. lastIodTime survives stop, so a restarted strategy can still reuse a
     * recent result.
     */
    public abstract class IodStrategy {
        public AmapLocation lastLocation;
        public long lastIodTime;
        public long lastLocationTime;
        public boolean started;

        public void start() {
            if (started) {
                return;
            }
            started = true;
            onStart();
        }

        public void setLocation(AmapLocation location) {
            lastLocationTime = AppContext.MonotonicClock.now();
            lastLocation = location;
        }

        public void stop() {
            if (!started) {
                return;
            }
            started = false;
            onStop();
        }

        public abstract void onStart();

        public abstract void onStop();
    }
}
