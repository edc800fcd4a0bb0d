/*
 * Drives a repeating report on one handler: start() registers satelliteStats for satellite updates
 * on the handler's looper and posts reportTask, and each run builds a text record from
 * computeStatus, the satellite counts and scene state held by DataReporter. Each run sends the
 * record to StatsReporter and reposts itself until stop() clears running. Only when the status is
 * non-negative does the task add detail fields and consider restarting GNSS. A restart can follow
 * the end of a link-type-2 stretch, or happen at most once per five minutes since the last reset.
 * NmeaCollector separately batches GSV sentences by timestamp.
 */
package app.iod;

import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.type.gnss.Satellite;
import com.amap.location.type.location.LocationMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

import android.content.pm.PackageManager;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.NmeaCallback;
import app.location.api.StatusCallback;
import app.guard.GuardStatus;
import app.guard.LocationGuarder;
import app.header.HeaderConfig;
import app.log.Logger;
import holder.LocationHolder;
import app.scene.DataReporter;
import handler.MessageHandler;
import handler.LooperHandle;
import signal.SignalQuality;
import app.stats.StatsReporter;

/**
 * While running, reports GNSS state every REPORT_INTERVAL as a '#'-separated record, and can reset
 * GNSS after a link-type-2 stretch ends or while certain status codes persist.
 */
public class GnssLossMonitor {

    /**
     * Posts and cancels reportTask; its looper also receives the satellite callbacks registered in
     * start().
     */
    private MessageHandler handler;
    /**
     * Gates the repost at the end of each report; start() and stop() act only when this flag
     * changes.
     */
    private boolean running = false;
    /**
     * Milliseconds between reports: 60 * 1000, so one report a minute.
     */
    private static int REPORT_INTERVAL = 60 * 1000;


    public GnssLossMonitor(LooperHandle params) {
        handler = AppContext.factory.createHandler(params, null);
    }

    /**
     * Collects GSV sentences in pendingSentences while their timestamp stays the same. A sentence
     * with a new timestamp copies the finished batch into gsvSentences and stamps lastFixTime. For
     * example, timestamps 100, 100, 200 leave gsvSentences holding the two sentences of 100 and
     * pending holding the one of 200. Null or non-GSV sentences are dropped, and a first sentence
     * with timestamp 0 does not flush because lastTimestamp starts at 0.
     */
    public static class NmeaCollector implements NmeaCallback {
        private long lastFixTime = 0;
        private long lastTimestamp = 0;
        private List<String> gsvSentences = new ArrayList<String>();
        private List<String> pendingSentences = new ArrayList<String>();
        private ReentrantReadWriteLock sentenceLock = new ReentrantReadWriteLock();

        @Override
        public void onNmeaReceived(long timestamp, String sentence) {
            if (sentence == null || !sentence.contains("GSV")) {
                return;
            }

            if (timestamp != lastTimestamp) {
                sentenceLock.readLock().lock();
                try {
                    lastFixTime = AppContext.MonotonicClock.now();
                    gsvSentences.clear();
                    gsvSentences.addAll(pendingSentences);
                } finally {
                    sentenceLock.readLock().unlock();
                }
                // Emptied after the copy so the new timestamp's batch starts fresh.
                pendingSentences.clear();
            }
            this.lastTimestamp = timestamp;
            pendingSentences.add(sentence);
        }
    }

    /**
     * Keeps the newest satellite list and the monotonic time it arrived; computeSatelliteCounts
     * reads both, and the other callbacks do nothing.
     */
    public static class SatelliteStats implements StatusCallback {
        public List<AmapSatellite> satellites;
        public long lastUpdate = 0;

        /**
         * Returns five ints: [0] fix flag, [1] non-null satellites, [2] satellites with cn0 above
         * 0, [3] satellites with cn0 above 20, [4] satellites used in fix. In the fix flag, 0
         * means no data within 5 s, -1 means data but none used, and 1 means at least one used.
         * Example: cn0 values 0, 25 and 30, with the last one used in fix, give [1,3,2,2,1].
         */
        public int[] computeSatelliteCounts() {
            int[] result = new int[5];

            // Reading the field once into a local means a later onSatelliteChanged reassignment
            // cannot swap the list during the loop.
            List<AmapSatellite> satellites = this.satellites;
            // With no list yet, or one older than 5000 ms, all five counts stay 0, which getStatus
            // maps to 0.
            if (AppContext.MonotonicClock.now() - lastUpdate < 5000 && satellites != null) {
                try {
                    result[0] = -1;
                    for (Satellite satellite : satellites) {
                        if (satellite == null) {
                            continue;
                        }

                        ++result[1];
                        if (satellite.getCn0() > 0) {
                            ++result[2];
                            if (satellite.getCn0() > 20) {
                                ++result[3];
                            }
                        }

                        if (satellite.isUsedInFix()) {
                            result[0] = 1;
                            ++result[4];
                        }
                    }

                } catch (Exception e) {
                    // An exception keeps whatever counts were gathered before it.
                    Logger.error("gnssloss", e);
                }
            }

            return result;
        }

        @Override
        public void onFirstFix(int ttffMillis) {

        }

        /**
         * Stores the list reference as given and the time it arrived, which computeSatelliteCounts
         * later checks against its 5000 ms limit.
         */
        @Override
        public void onSatelliteChanged(int svCount, float cn0DbHz, List<AmapSatellite> satelliteList) {
            lastUpdate = AppContext.MonotonicClock.now();
            satellites = satelliteList;
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onStopped() {

        }
    }

    private NmeaCollector collector = new NmeaCollector();

    private SatelliteStats satelliteStats = new SatelliteStats();


    private long startTime;
    int seq;

    /**
     * Comma-joins the ints, so {1,3,2,2,1} becomes "1,3,2,2,1"; null or an empty array gives "".
     */
    private static String join(int[] arrays) {
        if (arrays != null && arrays.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < arrays.length; ++i) {
                sb.append(arrays[i]);
                if (i < arrays.length - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }

        return "";
    }

    /**
     * The same Runnable instance is reposted each cycle, so its two fields carry state from one
     * report to the next.
     */
    private Runnable reportTask = new Runnable() {

        // Monotonic time of the last GNSS reset, written by both reset paths; the periodic path
        // waits five minutes from it.
        private long lastResetTime;
        // Link type from the previous non-negative cycle, cast to byte; a 2 here followed by a
        // current value other than 2 triggers the exit reset.
        private byte lastLinkType;

        @Override
        public void run() {
            long now = AppContext.MonotonicClock.now();

            int gpsStatus;
            int trackerReady;
            int linkType;

            StringBuffer sb;
            // -1, -2 or -3 when GPS hardware is absent, disabled or not requesting; detail fields
            // and reset checks are skipped for these.
            gpsStatus = computeStatus();
            sb = new StringBuffer();

            // Header fields are the version tag, the status, and startTime_seq; seq is appended
            // and then incremented, so the first report of a session carries 0.
            sb.append("v3");
            sb.append("#").append(gpsStatus);
            sb.append("#").append(startTime);
            sb.append("_").append(seq++);

            sb.append("#");
            // With a negative status the record ends right after this '#', for example
            // "v3#-2#12345_4#" with startTime 12345 and seq 4.
            if (gpsStatus >= 0) {

                // lockInfo feeds only the summary code; the raw counts field further down comes
                // from a separate call.
                int[] lockInfo = satelliteStats.computeSatelliteCounts();
                int lockState = getStatus(lockInfo);

                sb.append(HeaderConfig.getSdkType());
                sb.append(",");
                // The scene value goes into the record and also picks whether a reset is
                // considered below (5, 6, 7 or 11).
                int statusCode = DataReporter.getScene();
                sb.append(statusCode);

                sb.append(",");
                sb.append(DataReporter.foreground ? 1 : 0);

                sb.append(",");
                sb.append(AppContext.providerFactory.getWifiProvider().isWifiEnabled() ? 1 : 0);

                sb.append(",");
                sb.append(AppContext.services.getStateMonitor().isLocationEnabled() ? 1 : 0);

                sb.append(",");
                GuardStatus guardStatus = LocationGuarder.getInstance().currentStatus();
                // A null guard status is written as "0".
                sb.append(guardStatus != null ? guardStatus.key() : "0");

                sb.append(",");
                sb.append(lockState);

                sb.append(",");
                sb.append(DataReporter.gpsEnabled);

                sb.append(",");
                sb.append(DataReporter.networkEnabled);

                sb.append("#");
                sb.append(join(satelliteStats.computeSatelliteCounts()));

                sb.append("#");
                LocationMatch roadMatch = DataReporter.lastLocation;
                // Road class of the last matched location, or -1 when there is none.
                sb.append(roadMatch != null ? (int) roadMatch.getRoadClass() : -1);

                sb.append("#");
                // Whole seconds since the last fix by integer division, so 125,900 ms gives 125.
                sb.append((now - DataReporter.lastFixTime) / 1000);

                sb.append("#");
                trackerReady = LocationGuarder.getInstance().isTrackerReady() ? 1 : 0;
                sb.append(trackerReady);

                sb.append("#");
                sb.append(AppContext.MonotonicClock.elapsed());

                sb.append("#");
                LocationMatch linkMatch = DataReporter.lastLocation;
                linkType = linkMatch != null ? linkMatch.getLinkType() : -1;
                sb.append(linkType);
                sb.append("#");
                LocationMatch formMatch = DataReporter.lastLocation;
                sb.append(formMatch != null ? (int) formMatch.getFormWay() : -1);
                sb.append("#");


                sb.append("-1#");


                try {
                    LocationMatch tunnelMatch = DataReporter.lastLocation;
                    boolean matchTunnel = (tunnelMatch != null && tunnelMatch.getLinkType() == 2);
                    JSONObject original = new JSONObject();
                    original.put("matchTunnel", matchTunnel);
                    original.put("networktrace", trackerReady != 0);
                    original.put("satelliteinfo", lockState);
                    original.put("foreground", DataReporter.foreground);
                    original.put("locationOn", AppContext.services.getStateMonitor().isLocationEnabled());
                    original.put("permissionOn", AppContext.services.getStateMonitor().hasLocationPermission());

                } catch (Exception e) {
                    Logger.logException(e);
                }


                // Resets are considered only in scenes 5, 6, 7 or 11 and only while the current
                // link type is not 2.
                if (linkType != 2 && (
                        statusCode == 5
                                || statusCode == 6
                                || statusCode == 7
                                || statusCode == 11)
                ) {
                    try {
                        // The previous cycle had link type 2 and this one does not. If
                        // engnssresetup is 1, this path either reports gnssreset_all (when
                        // engnssresetall is 1) or restarts GNSS updates, without checking the
                        // five-minute spacing.
                        if (lastLinkType == 2) {
                            // 驶出隧道时重置卫星定位
                            if (ConfigProvider.ConfigStore.getInstance().getInt("engnssresetup", 0) == 1) {
                                if (ConfigProvider.ConfigStore.getInstance().getInt("engnssresetall", 0) == 1) {
                                    LocationHolder.reporter.onDataReport("gnssreset_all", 0L, 0L, null);
                                } else {
                                    AppContext.services.gnss().restartUpdates();
                                }
                                // Stamping the time makes the periodic branch wait five minutes
                                // after an exit reset too.
                                lastResetTime = now;
                                Logger.logEvent("gnssloss", "reset gps as come out from tunnel");
                            }

                        } else if (seq > 1 && now - lastResetTime > 1000 * 60 * 5
                                && ConfigProvider.ConfigStore.getInstance().getInt("engnssresetcn", 0) == 1
                        ) {
                            // Reached only from the second report on (seq above 1), with more than
                            // five minutes since the last reset and engnssresetcn set to 1. It
                            // makes the same choice between gnssreset_all and restarting updates
                            // as the exit path.
                            if (ConfigProvider.ConfigStore.getInstance().getInt("engnssresetall", 0) == 1) {
                                LocationHolder.reporter.onDataReport("gnssreset_all", 0L, 0L, null);
                            } else {
                                AppContext.services.gnss().restartUpdates();
                            }
                            lastResetTime = now;
                            Logger.logEvent("gnssloss", "reset gps as iod 2");
                        }
                    } catch (Exception e) {
                        Logger.logException(e);
                    }
                }


                // Updated on every non-negative cycle, whether or not a reset ran; negative cycles
                // leave the previous value in place.
                lastLinkType = (byte) linkType;

            }


            // Sends the record as bytes under 110133 on every run, header-only or full.
            StatsReporter.report(110133, sb.toString().getBytes());
            // Reposting only while running stops the chain after stop(); a null handler also ends
            // it.
            if (handler != null && running) {
                handler.postDelayed(reportTask, REPORT_INTERVAL);
            }
        }

    };

    /**
     * Checks the counts in a fixed order and returns the first code that matches. Example:
     * [-1,4,3,2,0] skips the first three checks and returns 4, because only two satellites are
     * above 20.
     */
    private int getStatus(int[] result) {
        // 0-近期无卫星数据 1-已有卫星参与定位 2-无卫星 3-无信号 4-信号超过20的卫星不足3颗 5-其它
        if (result[0] == 0) {
            return 0;
        }

        // GPS卫星锁了
        if (result[0] == 1) {
            return 1;
        }

        if (result[1] == 0) {
            return 2;
        }

        if (result[2] == 0) {
            return 3;
        }

        if (result[3] < 3) {
            return 4;
        }


        return 5;
    }

    /**
     * Stamps a new session time, resets seq to 0, registers satelliteStats on the handler's looper
     * and schedules the first report: immediately when GPS status is negative, otherwise after
     * 2000 ms. A call while already running changes nothing.
     */
    public void start() {
        if (!running) {

            startTime = AppContext.MonotonicClock.now();
            seq = 0;
            AppContext.services.gnss().registerStatusCallback(satelliteStats, handler.getLooper());
            int gpsStatus = computeStatus();

            // Drops any queued run so only one report chain exists.
            handler.cancel(reportTask);

            long delay = gpsStatus < 0 ? 0 : 2000;

            handler.postDelayed(reportTask, delay);
            Logger.debug("gnssloss", "gnss gpsloss start: " + startTime);
        }

        running = true;
    }

    /**
     * Cancels the queued report and unregisters the listener only when running; a report already
     * executing still checks running before reposting.
     */
    public void stop() {
        if (running) {
            handler.cancel(reportTask);
            AppContext.services.gnss().unregisterStatusCallback(satelliteStats);
            Logger.debug("gnssloss", "gnss gpsloss stop: " + startTime);
        }

        running = false;
    }

    /**
     * Returns -1 without the GPS hardware feature, -2 when the GPS provider is disabled, -3 when
     * it is enabled but not requesting, and otherwise signal quality plus 10, or 0 when quality is
     * -1. For example, quality 3 gives 13.
     */
    private int computeStatus() {
        int gpsStatus;
        int gpsAvailable;

        gpsStatus = -1;
        if (AppContext.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            gpsAvailable = AppContext.services.gnss().isGpsProviderEnabled() ? 1 : 0;
            if (gpsAvailable == 0) {
                gpsStatus = -2;
            } else {
                boolean gnssReady = AppContext.services.gnss().isGpsRequesting();
                if (gnssReady) {
                    gpsStatus = SignalQuality.getQuality() != -1 ? SignalQuality.getQuality() + 10 : 0;
                } else {
                    gpsStatus = -3;
                }
            }
        }

        return gpsStatus;
    }


}
