package sink;

/**
 * Holds the host's sink from the latest finished init.
 */
public class LocationHolder {
    public static volatile LocationSink listener;
}
