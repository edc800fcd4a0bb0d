/*
 * Checks for drift by solving a fix from the newest measurement epoch, using the GPS location as a
 * reference. The "spp" setting runs two single-epoch solves, one for position and one for speed
 * confidence, and any other setting uses solveDrift over the whole list. A location reaches the
 * callback only when both leading flags equal 1 and both speed accuracies are positive.
 * StatsReporter codes mark whether a location was delivered, held back by the "tkf" filter, or
 * otherwise not delivered. Any non-null result is then recorded according to driftRecordMode.
 */
package gnss.solver;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.CloudSdkUtils;
import com.amap.location.type.location.Location;

import java.util.List;

import algo.GnssSolver;
import algo.SolveResult;
import app.header.HeaderConfig;
import app.device.AppContext;
import app.log.Logger;
import record.SolveRecorder;
import app.stats.StatsReporter;

/**
 * 检测 GNSS 漂移
 */
public class GnssDriftChecker {
    public void checkDrift(GnssDataProvider dataProvider) {
        // Returns without solving when HeaderConfig.getSdkInt() is below 26.
        if (HeaderConfig.getSdkInt() < 26) {
            return;
        }
        try {
            List<AmapGnssMeasurementsEvent> list = dataProvider.getMeasurementEvents();
            // Each guard that fails returns silently: the list must be non-empty, and its newest
            // event must be non-null with a measurement list and a clock.
            if (list != null) {
                if (list.size() > 0) {
                    AmapGnssMeasurementsEvent amapGnssMeasurementsEvent = list.get(list.size() - 1);
                    if (amapGnssMeasurementsEvent != null) {
                        if (amapGnssMeasurementsEvent.measurementList != null && amapGnssMeasurementsEvent.clock != null) {
                            AmapLocation gpsLocation = dataProvider.getGpsLocation();
                            if (gpsLocation == null) {
                                Logger.info("gnssdrift", "gnss drift no gps");
                                return;
                            }
                            CloudSdkUtils.logEvent("request_agnss_drift_count");
                            long currTimeElapsedMill = AppContext.timer.elapsedMillis();
                            // Stays at -10 when no speed location is produced, and then the
                            // positive-confidence check below blocks delivery.
                            double chipSpeedConfidence = -10.0d;
                            SolveResult result;
                            // Both solveEpoch calls use the newest event only and differ in their
                            // seventh argument, 1 for the position result and 2 for the speed
                            // result. Only the speed result's accuracy is used as
                            // chipSpeedConfidence.
                            if ("spp".equals(SolverConfig.driftAlgo)) {
                                result = GnssSolver.solveEpoch(0, currTimeElapsedMill, amapGnssMeasurementsEvent, gpsLocation, null, false, 1, null);
                                if (result == null) {
                                    return;
                                }
                                SolveResult speedResult = GnssSolver.solveEpoch(0, currTimeElapsedMill, amapGnssMeasurementsEvent, gpsLocation, null, false, 2, null);
                                if (speedResult == null) {
                                    return;
                                }
                                Location location = speedResult.location;
                                if (location != null) {
                                    chipSpeedConfidence = location.getSpeedAccuracyMetersPerSecond();
                                }
                            } else {
                                result = GnssSolver.solveDrift(currTimeElapsedMill, list, gpsLocation, null, false, true);
                                if (result == null) {
                                    return;
                                }
                                if (result.location != null) {
                                    chipSpeedConfidence = result.speedAccuracy;
                                }
                            }
                            ResultCallback callback = dataProvider.getResultCallback();
                            if (callback != null) {
                                Location location = result.location;
                                if (location != null) {
                                    // Delivery requires flags[0] and flags[1] both equal to 1, a
                                    // positive speed accuracy on the location, and a positive
                                    // chipSpeedConfidence. Every other case, including a missing
                                    // callback, reports 100739.
                                    if (result.flags[0] == 1 && result.flags[1] == 1 && location.getSpeedAccuracyMetersPerSecond() > 0.0d && chipSpeedConfidence > 0.0d) {
                                        // Under "tkf" with solveType 0, a location is held back if
                                        // its speed accuracy is over 1 m/s, it used fewer than 10
                                        // satellites, or its speed in km/h (m/s × 3.6) is over
                                        // 120. For example, 35 m/s gives 126 km/h and is held
                                        // back.
                                        if ("tkf".equals(SolverConfig.driftAlgo) && result.solveType == 0 && (result.location.getSpeedAccuracyMetersPerSecond() > 1.0d || result.satCount < 10 || result.location.getSpeed() * 3.6d > 120.0d)) {
                                            StatsReporter.report(100740);
                                        } else {
                                            result.location.putOptAttr("chipSpeedConfidence", chipSpeedConfidence);
                                            result.location.putOptAttr("softGnssType", 2);
                                            CloudSdkUtils.logEvent("agnss_drift_count");
                                            callback.onLocation(-1, result.location);
                                            StatsReporter.report(100738);
                                        }
                                    } else {
                                        StatsReporter.report(100739);
                                    }
                                } else {
                                    StatsReporter.report(100739);
                                }
                            } else {
                                StatsReporter.report(100739);
                            }
                            // Recording runs whether or not the location was delivered. The raw
                            // list is attached only when driftRecordMode is 2 or the solve
                            // succeeded.
                            boolean success = GnssSolver.isSuccess(result.flags);
                            int recordMode = SolverConfig.driftRecordMode;
                            if (recordMode != 0 || success) {
                                SolveRecorder.recordDrift(currTimeElapsedMill, result, recordMode == 2 || success ? list : null, gpsLocation, dataProvider.getRecordContext(), dataProvider.getRecordExtras(), chipSpeedConfidence);
                                return;
                            }
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("gnssdrift", e);
        }
    }
}
