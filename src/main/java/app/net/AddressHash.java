package app.net;

/**
 * Numeric keys for hardware addresses.
 */
public class AddressHash {

    /**
     * "AA:BB:CC:DD:EE:FF" gives 0xAABBCCDDEEFF.
     */
    public static long macToLong(String mac) {
        return Long.parseLong(mac.replace(":", ""), 16);
    }
}
