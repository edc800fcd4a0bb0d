package app.stats;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.log.Logger;

/**
 * Event statistics of the SDK: counts and byte records kept per event id until flush() writes
 * them to the log and starts over.
 */
public final class StatsReporter {
    public static final String TAG = "stats";

    public static final Map<Integer, Integer> counts = new TreeMap<>();
    public static final Map<Integer, List<byte[]>> records = new TreeMap<>();
    /**
     * elapsedRealtime of the last record that recordThrottled kept, per id.
     */
    public static final Map<Integer, Long> throttled = new HashMap<>();

    public static synchronized void report(int id) {
        counts.merge(id, 1, Integer::sum);
    }

    /**
     * A null record is kept as an empty one.
     */
    public static synchronized void report(int id, byte[] data) {
        records.computeIfAbsent(id, k -> new ArrayList<>()).add(data == null ? new byte[0] : data);
    }

    public static void reportImmediately(int id, byte[] data) {
        report(id, data);
        flush();
    }

    /**
     * Keeps at most one record of the id per period; the others within the period are dropped.
     */
    public static synchronized void recordThrottled(int id, byte[] data, long periodMs) {
        long now = SystemClock.elapsedRealtime();
        Long last = throttled.get(id);
        if (last != null && now - last < periodMs) {
            return;
        }
        throttled.put(id, now);
        report(id, data);
    }

    public static synchronized void flush() {
        for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
            Logger.info(TAG, count.getKey() + " count " + count.getValue());
        }
        for (Map.Entry<Integer, List<byte[]>> record : records.entrySet()) {
            for (byte[] data : record.getValue()) {
                Logger.info(TAG, record.getKey() + " record " + new String(data, StandardCharsets.UTF_8));
            }
        }
        counts.clear();
        records.clear();
    }
}
