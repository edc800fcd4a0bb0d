package report;

/**
 * Takes the raw data the system providers collect, keyed by type code: 1 location, 2 cells,
 * 4 Wi-Fi, 8 measurements, 16 satellites, 32 Bluetooth. Nothing in the SDK reads them back, so
 * none is kept.
 */
public final class ReportSink {

    public static void record(long type, Object... data) {
    }
}
