package report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes the raw data the system providers collect, keyed by type code: 1 location, 2 cells,
 * 4 Wi-Fi, 8 measurements, 16 satellites, 32 Bluetooth. The last record of each type is kept.
 */
public final class ReportSink {

    public static final Map<Long, Object[]> lastRecords = new ConcurrentHashMap<>();

    public static void record(long type, Object... data) {
        lastRecords.put(type, data);
    }
}
