package util;

import android.bluetooth.le.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reads iBeacon advertisements: Apple's manufacturer data 0x02 0x15, then the UUID (bytes 2-17),
 * major (18-19), minor (20-21) and the measured power at 1 m (22).
 */
public final class BeaconParser {

    private static final int APPLE_COMPANY_ID = 0x004C;

    /**
     * The 23-byte iBeacon block, or null when the record holds no iBeacon.
     */
    public static byte[] getIBeaconData(ScanRecord record) {
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        return data;
    }

    public static String getUuid(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 16);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    public static int getMajor(byte[] data) {
        return (data[18] & 0xff) << 8 | (data[19] & 0xff);
    }

    public static int getMinor(byte[] data) {
        return (data[20] & 0xff) << 8 | (data[21] & 0xff);
    }

    /**
     * Metres from the power at 1 m and the received power, free-space path loss: each 20 dB
     * below txPower is ten times the distance.
     */
    public static double calculateDistance(int txPower, int rssi) {
        return Math.pow(10, (txPower - rssi) / 20.0);
    }
}
