/*
 * Runs software GNSS positioning on raw measurement events and passes any resulting location to
 * the provider's callback. requestAgnss limits how often it runs, picks a solve mode, calls
 * GnssSolver.solveSoft, records flags and the result, uploads merged assistance data through
 * uploadRgm, and then delivers the location. The fields carry state from one call to the next:
 * lastRequestTime and lastLocation drive the rate limit, and goodCount counts consecutive strong
 * epochs, which unlock mode 6.
 */
package gnss.solver;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapMergeSoftRgm;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.util.CloudSdkUtils;

import java.util.List;

import algo.GnssSolver;
import algo.SolveResult;
import app.header.HeaderConfig;
import app.net.BeanSerializer;
import app.device.AppContext;
import holder.LocationHolder;
import app.log.Logger;
import record.SolveRecorder;

/**
 * 进行软件定位请求
 */
public class AgnssSoftRequester {
    /**
     * Elapsed-clock time of the last attempt that passed the rate limit. It is set before the
     * measurement list is checked, so a call with an empty list still uses up the interval.
     */
    public long lastRequestTime;
    /**
     * Last location handed to a callback. While it is null, the interval check in requestAgnss is
     * skipped and every call tries to solve.
     */
    public AmapLocation lastLocation;
    public boolean secondary = false;
    /**
     * Consecutive calls whose newest epoch had at least 10 good measurements. It is only updated
     * in mode 6 and drops back to 0 on any weaker epoch.
     */
    public int goodCount = 0;

    /**
     * 上传辅助数据
     */
    public final void uploadRgm() {
        // Without a reporter there is nowhere to send data, so the merge is not built.
        if (LocationHolder.reporter == null) {
            return;
        }
        try {
            AmapMergeSoftRgm mergeSoftRgm = new AmapMergeSoftRgm(GnssSolver.softRgmData);
            if (mergeSoftRgm.valid && mergeSoftRgm.satNum > 0) {
                byte[] bytes = BeanSerializer.toBytes(mergeSoftRgm);
                if (bytes == null) {
                    return;
                }
                int size = bytes.length;
                // Payloads of 520192 bytes or more are only logged. For example, a 600000-byte
                // payload logs its size and sends nothing.
                if (size < 520192) {
                    LocationHolder.reporter.onDataReport("merge_soft_rgm", -1L, -1L, bytes);
                } else {
                    Logger.warn("gnssalgo", "onDataReport transfer too much data, size:" + size);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so the caller continues.
            Logger.error("gnssalgo", e);
        }
    }

    /**
     * 发起软件定位
     */
    public void requestAgnss(GnssDataProvider dataProvider) {
        if (HeaderConfig.getSdkInt() < 26) {
            return;
        }
        long currTimeElapsedMill = AppContext.timer.elapsedMillis();
        // Rate limit that applies once a location has been delivered. With softInterval 1000 and
        // the last attempt at 5000, a call at 5600 returns, and a call at 6000 proceeds because
        // 1000 is not below 1000.
        if (lastLocation != null && currTimeElapsedMill - lastRequestTime < SolverConfig.softInterval) {
            return;
        }
        lastRequestTime = currTimeElapsedMill;
        try {
            List<AmapGnssMeasurementsEvent> list = dataProvider.getMeasurementEvents();
            if (list == null || list.size() <= 0) {
                return;
            }
            CloudSdkUtils.logEvent("request_agnss_soft_count");
            AmapLocation gpsLocation = dataProvider.getGpsLocation();
            AmapLocation assistLocation = dataProvider.getAssistLocation();
            // Stored on the instance and passed on to the solver, the flag stats and the recorder.
            secondary = dataProvider.isSecondary();
            int softMode = SolverConfig.softMode;
            SolveResult result;
            // updateGoodCount runs first, so the current epoch counts. Mode 6 is used only once
            // goodCount reaches 5, and otherwise mode 4 is used. For example, the fifth strong
            // epoch in a row switches to mode 6, and one weak epoch drops back to mode 4.
            if (softMode == 6) {
                updateGoodCount(list);
                if (goodCount >= 5) {
                    result = GnssSolver.solveSoft(SolverConfig.softMode, lastRequestTime, list, gpsLocation, assistLocation, secondary);
                } else {
                    result = GnssSolver.solveSoft(4, lastRequestTime, list, gpsLocation, assistLocation, secondary);
                }
            } else {
                result = GnssSolver.solveSoft(softMode, lastRequestTime, list, gpsLocation, assistLocation, secondary);
            }
            if (result == null) {
                return;
            }
            // Flags are recorded for every non-null result, before success is checked.
            GnssSolver.recordFlags(result.flags, secondary);
            boolean success = GnssSolver.isSuccess(result.flags);
            int recordMode = SolverConfig.softRecordMode;
            // A record is written when softRecordMode is nonzero or the solve succeeded. The raw
            // list is attached only for mode 2 or on success, and the assist location only when
            // refType is 1.
            if (recordMode != 0 || success) {
                SolveRecorder.recordSoft(currTimeElapsedMill, result
                        , recordMode == 2 || success ? list : null, secondary, gpsLocation, dataProvider.getRecordContext()
                        , dataProvider.getRecordExtras(), result.refType == 1 ? assistLocation : null);
            }
            // Runs after every non-null result, even one without a location.
            uploadRgm();
            if (result.location == null) {
                return;
            }
            GnssSolver.recordSolveType(result.solveType, secondary);
            // Without a callback the location is neither delivered nor stored in lastLocation, so
            // the rate limit stays off.
            ResultCallback callback = dataProvider.getResultCallback();
            if (callback != null) {
                CloudSdkUtils.logEvent("agnss_soft_count");
                if (HeaderConfig.sdkType == 8) {
                    // The newest event's unix and tick times are read from a fresh call to
                    // getMeasurementEvents, not from the local list.
                    result.location.putOptAttr("eventUnixTime", dataProvider.getMeasurementEvents().get(dataProvider.getMeasurementEvents().size() - 1).unixTimeMillis);
                    result.location.putOptAttr("eventTickTime", dataProvider.getMeasurementEvents().get(dataProvider.getMeasurementEvents().size() - 1).tickTime);
                }
                result.location.putOptAttr("softGnssType", 1);
                callback.onLocation(-1, result.location);
                // Storing the delivered location switches on the rate limit for later calls.
                lastLocation = result.location;
            }
        } catch (Exception e) {
            Logger.error("gnssalgo", e);
        }
    }


    /**
     * 找出辅助数据好卫星数量
     */
    public final int countGoodMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock) {
        // -1 marks unusable input, as distinct from zero good measurements. updateGoodCount treats
        // it like any count below 10 and resets.
        if (HeaderConfig.getSdkInt() < 26) {
            return -1;
        }
        if (measurements == null || clock == null) {
            return -1;
        }
        if (!clock.hasFullBiasNanos() || !clock.hasBiasNanos()) {
            return -1;
        }
        int i = 0;
        for (AmapGnssMeasurement v : measurements) {
            // A measurement counts when its state has bit 8 or bit 128 set, C/N0 is above 20
            // dB-Hz, and its time uncertainty in ns, times 2.99792458E8 and 1e-9, is under 50. For
            // example, 100 ns gives 29.98 and passes, while 200 ns gives 59.96 and fails.
            if (((v.state & 8) > 0 || (v.state & 128) > 0) && (v.cn0DbHz > 20.0d) && ((v.receivedSvTimeUncertaintyNanos * 2.99792458E8d) * 1.0E-9d < 50.0d)) {
                i++;
            }
        }
        return i;
    }

    /**
     * 好卫星数量累积
     */
    public final void updateGoodCount(List<AmapGnssMeasurementsEvent> list) {
        // Only the newest event is examined. requestAgnss has already ensured that the list is
        // non-empty.
        int goodNum = countGoodMeasurements(list.get(list.size() - 1).measurementList, list.get(list.size() - 1).clock);
        if (goodNum >= 10) {
            goodCount++;
        } else {
            goodCount = 0;
        }
    }
}
