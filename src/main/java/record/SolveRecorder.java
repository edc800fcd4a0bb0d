/*
 * Builds one comma-separated text line per soft or drift solve, keeps the newest lines in a shared
 * list and writes each line to the log under the tag gnssrecord.
 */
package record;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import algo.SolveResult;
import app.log.Logger;

/**
 * Keeps a line for each recorded soft and drift solve (the newest MAX_RECORDS) and logs it.
 */
public class SolveRecorder {
    public static final int MAX_RECORDS = 100;
    public static final List<String> records = new ArrayList<>();

    public static void recordSoft(long time, SolveResult result, List<AmapGnssMeasurementsEvent> events,
            boolean secondary, AmapLocation gps, Object context, Object extras, AmapLocation reference) {
        // Soft line: tag, time, solve summary, secondary flag, GPS fix, context, extras, reference
        // fix.
        add("soft," + time + "," + describe(result, events) + "," + secondary + "," + describe(gps)
                + "," + context + "," + extras + "," + describe(reference));
    }

    public static void recordDrift(long time, SolveResult result, List<AmapGnssMeasurementsEvent> events,
            AmapLocation gps, Object context, Object extras, double chipSpeedConfidence) {
        add("drift," + time + "," + describe(result, events) + "," + describe(gps) + "," + context
                + "," + extras + "," + chipSpeedConfidence);
    }

    private static String describe(SolveResult result, List<AmapGnssMeasurementsEvent> events) {
        // Flags array, solve type, satellite count, solved location, then the number of
        // measurement events, 0 when the list is null.
        return Arrays.toString(result.flags) + "," + result.solveType + "," + result.satCount + ","
                + describe(result.location) + "," + (events == null ? 0 : events.size());
    }

    private static String describe(AmapLocation location) {
        // Latitude and longitude are joined by # so the line's comma-separated fields stay
        // aligned.
        return location == null ? "null" : location.getLatitude() + "#" + location.getLongitude();
    }

    private static synchronized void add(String record) {
        // With 100 lines held, adding one first drops the oldest at index 0, so the size stays at
        // 100.
        if (records.size() >= MAX_RECORDS) {
            records.remove(0);
        }
        records.add(record);
        Logger.info("gnssrecord", record);
    }
}
