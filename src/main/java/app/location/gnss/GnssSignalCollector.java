/*
 * Collects raw GNSS satellite status and measurement batches. Each batch is serialized into a
 * FlatBuffers table, gzipped, Base64-encoded and reported as a stats event. collectMode, read from
 * config at construction, controls collection: 0 stops, 2 starts at once, and 1 leaves starting
 * and stopping to the scene listener. The scene listener reacts only to scene 4 and follows
 * DataReporter.isActive(). The synchronized start() and stop() register or unregister the status
 * and measurement callbacks on the handler's looper only when running changes. The build methods
 * return a FlatBuffers offset or -1, and the send methods leave out any part whose offset is not
 * positive.
 */
package app.location.gnss;

import com.google.flatbuffers.FlatBufferBuilder;
import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.util.GZipUtils;

import app.config.ConfigProvider;

import app.device.AppContext;

import app.location.api.MeasurementsCallback;
import app.location.api.StatusCallback;

import app.header.HeaderConfig;

import app.log.Logger;

import app.net.StringUtils;

import app.proto.ClockInfo;
import app.proto.MeasurementData;
import app.proto.MeasurementInfo;
import app.proto.MeasurementList;
import app.proto.SatelliteData;
import app.proto.SatelliteInfo;

import app.scene.DataReporter;
import app.scene.SceneCallback;

import app.stats.StatsReporter;

import handler.MessageHandler;
import handler.LooperHandle;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

/*
 * GNSS原始信号采集
 */
public class GnssSignalCollector {

    /**
     * Its looper receives the GNSS callbacks registered in start().
     */
    public MessageHandler handler;
    /**
     * Counts satellite reports actually sent; measurementCount does the same for measurement
     * reports.
     */
    public int satelliteCount;
    public int measurementCount;
    /**
     * Only 0, 1 and 2 trigger actions. Any other value is stored and then neither setCollectMode
     * nor the scene listener acts on it.
     */
    public int collectMode;
    /**
     * Registration state, guarded by the synchronized start() and stop().
     */
    public boolean running = false;

    /*
     * GNSS原始数据采集器
     */
    public GnssSignalCollector(LooperHandle config) {

        handler = AppContext.handlerPool.createHandler(config, null);

        // A local that shadows the field; setCollectMode assigns the field. With the default of 0,
        // the stop() call does nothing because nothing is running yet.
        int collectMode =
                ConfigProvider.ConfigStore.getInstance().getInt("gnss_signal_collect_mode", 0);

        setCollectMode(collectMode);
        // Registered after the mode is set and unregistered by destroy().
        DataReporter.register(stateListener);
    }

    /*
     * 停止采集
     */
    public synchronized void destroy() {
        // Stops before unregistering, so no registered GNSS callbacks are left behind.
        stop();
        DataReporter.unregister(stateListener);
    }

    public final void setCollectMode(int mode) {
        collectMode = mode;
        // Mode 1 keeps the current running state until the next scene-4 event.
        switch (collectMode) {
            case 0:
                stop();
                break;
            case 1:
                break;
            case 2:
                start();
                break;
        }
    }

    /**
     * Turns unset sentinel values into a common -9999 marker: Double.MAX_VALUE, Long.MAX_VALUE or
     * -1 become -9999, depending on the field. For example, a biasNanos of Double.MAX_VALUE
     * becomes -9999. hardwareClockDiscontinuityCount and timeNanos pass through unchanged. A null
     * clock or any exception gives -1.
     */
    public final int buildClockData(FlatBufferBuilder builder, AmapGnssClock clockData) {
        if (clockData == null) return -1;
        try {
            double biasNanos = clockData.biasNanos == Double.MAX_VALUE ? -9999
                    : clockData.biasNanos;
            double biasUncertaintyNanos = clockData.biasUncertaintyNanos == -1 ? -9999
                    : clockData.biasUncertaintyNanos;
            double driftNanosPerSecond = clockData.driftNanosPerSecond == Double.MAX_VALUE ? -9999
                    : clockData.driftNanosPerSecond;
            double driftUncertaintyNanosPerSecond =
                    clockData.driftUncertaintyNanosPerSecond == -1 ? -9999
                            : clockData.driftUncertaintyNanosPerSecond;
            long fullBiasNanos = clockData.fullBiasNanos == Long.MAX_VALUE ? -9999
                    : clockData.fullBiasNanos;
            int hardwareClockDiscontinuityCount = clockData.hardwareClockDiscontinuityCount;
            int leapSecond = clockData.leapSecond == -1 ? -9999 : clockData.leapSecond;
            long timeNanos = clockData.timeNanos;
            double timeUncertaintyNanos = clockData.timeUncertaintyNanos == -1 ? -9999
                    : clockData.timeUncertaintyNanos;

            // -9999 unless getSdkInt() is at least 29 and the clock reports the field.
            long elapsedRealtimeNanos =
                    (HeaderConfig.getSdkInt() < 29 || !clockData.hasElapsedRealtimeNanos())
                            ? -9999 : clockData.elapsedRealtimeNanos;
            double elapsedRealtimeUncertaintyNanos =
                    (HeaderConfig.getSdkInt() < 29
                            || !clockData.hasElapsedRealtimeUncertaintyNanos())
                            ? -9999 : clockData.elapsedRealtimeUncertaintyNanos;

            return ClockInfo.createClockInfo(builder, biasNanos, biasUncertaintyNanos, driftNanosPerSecond,
                    driftUncertaintyNanosPerSecond, fullBiasNanos, hardwareClockDiscontinuityCount,
                    leapSecond, timeNanos, timeUncertaintyNanos, elapsedRealtimeNanos,
                    elapsedRealtimeUncertaintyNanos);

        } catch (Exception e) {
            Logger.errorWithTag("GnssSignalCollector", e);
            return -1;
        }
    }

    /**
     * Null entries are dropped. A null or all-null list gives -1, and the caller treats that as
     * "no satellites".
     */
    public final int buildSatelliteData(FlatBufferBuilder builder, List<AmapSatellite> satelliteData) {
        if (satelliteData == null) return -1;
        try {

            List<AmapSatellite> list = new ArrayList<>();
            for (AmapSatellite s : satelliteData) {
                if (s != null) {
                    list.add(s);
                }
            }

            if (list.size() == 0) {
                return -1;
            }

            int[] satelliteInfos = new int[list.size()];
            for (int k = 0; k < list.size(); k++) {
                AmapSatellite s = list.get(k);
                // Each SatelliteInfo is created before the vector that points to it, because
                // FlatBuffers needs child objects finished first. The booleans are stored as bytes
                // 1 or 0.
                satelliteInfos[k] =
                        SatelliteInfo.createSatelliteInfo(builder, (byte) (s.isUsedInFix() ? 1 : 0),
                                s.getSvid(), s.getCn0(), s.getElevation(), s.getAzimuth(),
                                s.getSystemType(), (byte) (s.isHasEphemeris() ? 1 : 0),
                                (byte) (s.isHasAlmanac() ? 1 : 0), s.getCarrierFrequencyHz());
            }

            return SatelliteData.createSatellitesVector(builder, satelliteInfos);
        } catch (Exception e) {
            Logger.errorWithTag("GnssSignalCollector", e);
            return -1;
        }

    }

    public final int buildMeasurementData(FlatBufferBuilder builder,
            List<AmapGnssMeasurement> measurementsData) {
        if (measurementsData == null) return -1;
        try {

            List<AmapGnssMeasurement> list = new ArrayList<>();
            for (AmapGnssMeasurement m : measurementsData) {
                if (m != null) {
                    list.add(m);
                }
            }

            int len = list.size();

            if (len == 0) {
                return -1;
            }

            int[] measurementInfos = new int[len];
            for (int k = 0; k < len; k++) {
                AmapGnssMeasurement s = list.get(k);
                // Strings must exist before the table that refers to them. Each measurement stores
                // the literal text "null" as codeType.
                int codeType = builder.createString("null");
                int accumulatedDeltaRangeState = s.accumulatedDeltaRangeState;
                double accumulatedDeltaRangeMeters = s.accumulatedDeltaRangeMeters;
                double accumulatedDeltaRangeUncertaintyMeters =
                        s.accumulatedDeltaRangeUncertaintyMeters;
                // Only the automatic gain control level, carrier cycles, carrier phase and its
                // uncertainty, and SNR map MAX_VALUE to -9999. Carrier frequency maps -1 to -9999.
                // The other fields are copied unchanged.
                double automaticGainControlLevelDb = s.automaticGainControlLevelDb == Double.MAX_VALUE
                        ? -9999 : s.automaticGainControlLevelDb;
                float carrierFrequencyHz = s.carrierFrequencyHz == -1 ? -9999
                        : s.carrierFrequencyHz;
                long carrierCycles = s.carrierCycles == Long.MAX_VALUE ? -9999
                        : s.carrierCycles;
                double carrierPhase = s.carrierPhase == Double.MAX_VALUE ? -9999 : s.carrierPhase;
                double carrierPhaseUncertainty = s.carrierPhaseUncertainty == Double.MAX_VALUE ? -9999
                        : s.carrierPhaseUncertainty;
                double cn0DbHz = s.cn0DbHz;
                int constellationType = s.constellationType;
                int multipathIndicator = s.multipathIndicator;
                double pseudorangeRateMetersPerSecond = s.pseudorangeRateMetersPerSecond;
                double pseudorangeRateUncertaintyMetersPerSecond =
                        s.pseudorangeRateUncertaintyMetersPerSecond;
                long receivedSvTimeNanos = s.receivedSvTimeNanos;
                long receivedSvTimeUncertaintyNanos = s.receivedSvTimeUncertaintyNanos;
                double snrInDb = s.snrInDb == Double.MAX_VALUE ? -9999 : s.snrInDb;

                measurementInfos[k] =
                        MeasurementInfo.createMeasurementInfo(builder, accumulatedDeltaRangeState, accumulatedDeltaRangeMeters,
                                accumulatedDeltaRangeUncertaintyMeters, automaticGainControlLevelDb,
                                carrierFrequencyHz, carrierCycles,
                                carrierPhase, carrierPhaseUncertainty, cn0DbHz, codeType,
                                constellationType, multipathIndicator,
                                pseudorangeRateMetersPerSecond,
                                pseudorangeRateUncertaintyMetersPerSecond, receivedSvTimeNanos,
                                receivedSvTimeUncertaintyNanos, snrInDb, s.state, s.svid,
                                s.timeOffsetNanos);
            }

            return MeasurementList.createMeasurementsVector(builder, measurementInfos);
        } catch (Exception e) {
            Logger.errorWithTag("GnssSignalCollector", e);
            return -1;
        }
    }

    public final void sendMeasurements(List<AmapGnssMeasurement> measurementsData,
            AmapGnssClock clockData) {
        try {
            // A new builder is used for each batch, so no bytes carry over between reports.
            FlatBufferBuilder builder = new FlatBufferBuilder();
            // Both child objects are built before startMeasurementData, because FlatBuffers cannot
            // nest object creation inside an open table.
            int dataInfoList = buildMeasurementData(builder, measurementsData);
            int clockInfo = buildClockData(builder, clockData);

            MeasurementData.startMeasurementData(builder);
            MeasurementData.addElapsedRealtime(builder, AppContext.MonotonicClock.elapsedRealtime());
            MeasurementData.addCurrentTime(builder, AppContext.MonotonicClock.currentTimeMillis());
            // A part that failed, or was null or empty, is left out, but the table still holds
            // both timestamps. For example, a null clock gives a table with measurements and times
            // only.
            if (dataInfoList > 0) {
                MeasurementData.addMeasurements(builder, dataInfoList);
            }
            if (clockInfo > 0) {
                MeasurementData.addClock(builder, clockInfo);
            }
            builder.finish(builder.endTable());

            // The finished bytes are gzipped, then Base64-encoded with flag 2 (NO_WRAP), and
            // reported under event 100713.
            byte[] data = builder.sizedByteArray();
            data = GZipUtils.gzip(data);
            String base64str = Base64.encodeToString(data, 2);
            if (!StringUtils.isEmpty(base64str)) {
                // The count grows only when an encoded string was produced.
                measurementCount++;
                StatsReporter.report(100713,
                        base64str.getBytes());
            }
        } catch (Exception e) {
            Logger.errorWithTag("GnssSignalCollector", e);
        }
    }

    public final void sendSatellites(List<AmapSatellite> satelliteData) {
        try {
            FlatBufferBuilder builder = new FlatBufferBuilder();
            // Same pipeline as sendMeasurements, with the vector built before the table starts.
            // The result is reported under event 100712.
            int dataInfoList = buildSatelliteData(builder, satelliteData);
            SatelliteData.startSatelliteData(builder);
            SatelliteData.addElapsedRealtime(builder, AppContext.MonotonicClock.elapsedRealtime());
            SatelliteData.addCurrentTime(builder, AppContext.MonotonicClock.currentTimeMillis());
            if (dataInfoList > 0) {
                SatelliteData.addSatellites(builder, dataInfoList);
            }
            builder.finish(builder.endTable());

            byte[] data = builder.sizedByteArray();
            data = GZipUtils.gzip(data);
            String base64str = Base64.encodeToString(data, 2);
            if (!StringUtils.isEmpty(base64str)) {
                satelliteCount++;
                StatsReporter.report(100712,
                        base64str.getBytes());
            }

        } catch (Exception e) {
            Logger.errorWithTag("GnssSignalCollector", e);
        }
    }

    /**
     * Acts only on scene 4, and only in mode 1: it starts when DataReporter is active and stops
     * otherwise. Priority is 4.
     */
    public SceneCallback stateListener = new SceneCallback() {

        @Override
        public void onSceneChanged(int scene) {

            if (scene != 4) {
                return;
            }

            if (DataReporter.isActive()) {
                if (collectMode == 1) {
                    start();
                }
            } else {
                if (collectMode == 1) {
                    stop();
                }
            }
        }

        @Override
        public long getPriority() {
            return 4L;
        }
    };

    /**
     * Each measurement batch with its clock is sent on the handler's looper. Status changes are
     * ignored.
     */
    public MeasurementsCallback measurementListener = new MeasurementsCallback() {
        @Override
        public void onStatusChanged(int i) {

        }

        @Override
        public void onMeasurements(List<AmapGnssMeasurement> list, AmapGnssClock amapGnssClock) {
            sendMeasurements(list, amapGnssClock);
        }
    };

    /**
     * Only onSatelliteChanged acts. The used-in-fix count and the mean C/N0 are not forwarded.
     */
    public StatusCallback satelliteListener = new StatusCallback() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onStopped() {

        }

        @Override
        public void onFirstFix(int ttff) {

        }

        @Override
        public void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> list) {
            // A null or empty list sends nothing, so no report is made.
            if (list == null || list.size() <= 0) {
                return;
            }

            sendSatellites(list);
        }
    };

    /*
     * 开始采集
     */
    public synchronized void start() {
        // Registration happens only on the stopped-to-running edge. Measurements need getSdkInt()
        // at least 26, and stop() applies the same check so unregistering matches.
        if (!running) {
            // A failed registration is logged, but running is still set to true. A later stop()
            // then tries to unregister.
            try {
                AppContext.gnssManager.get().registerStatusCallback(satelliteListener, handler.getLooper());
                if (HeaderConfig.getSdkInt() >= 26) {
                    AppContext.gnssManager.get().registerMeasurementsCallback(measurementListener, handler.getLooper());
                }
            } catch (Exception e) {
                Logger.errorWithTag("GnssSignalCollector", e);
            }
        }

        running = true;
    }

    /*
     * 结束采集
     */
    public synchronized void stop() {
        // Unregistering happens only on the running-to-stopped edge, so repeated stop() calls do
        // nothing.
        if (running) {
            try {
                AppContext.gnssManager.get().unregisterStatusCallback(satelliteListener);
                if (HeaderConfig.getSdkInt() >= 26) {
                    AppContext.gnssManager.get().unregisterMeasurementsCallback(measurementListener);
                }
            } catch (Exception e) {
                Logger.errorWithTag("GnssSignalCollector", e);
            }
        }

        // Cleared even if unregistering threw, so a later start() registers again.
        running = false;
    }
}
