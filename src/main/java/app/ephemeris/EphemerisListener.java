package app.ephemeris;

/**
 * Told of a new ephemeris file: its path and where it came from.
 */
public interface EphemerisListener {
    void onEphemerisReady(String path, String source);
}
