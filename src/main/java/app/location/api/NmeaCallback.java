package app.location.api;

/**
 * Receives NMEA sentences.
 */
public interface NmeaCallback {
    void onNmeaReceived(long timestamp, String nmea);
}
