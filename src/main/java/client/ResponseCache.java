package client;

/**
 * The Wi-Fi info bytes of the last network-location response that carried them.
 */
public class ResponseCache {
    public static volatile byte[] data;
}
