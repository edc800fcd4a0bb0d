package holder;

/**
 * The host's data sink, handed in by the host app; null until it is.
 */
public class LocationHolder {
    public static volatile DataSink reporter;

    public interface DataSink {
        void onDataReport(String type, long start, long end, byte[] data);
    }
}
