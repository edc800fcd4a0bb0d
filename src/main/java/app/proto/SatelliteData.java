package app.proto;

import com.amap.api.col._3sl.x8_2;

/**
 * FlatBuffers root table of one satellite-status record: slot 0 elapsedRealtime, 1 currentTime,
 * 2 satellites (vector of SatelliteInfo).
 */
public final class SatelliteData {
    private SatelliteData() {}

    public static int createSatellitesVector(x8_2 builder, int[] data) {
        return builder.createVectorOfTables(data);
    }

    public static void startSatelliteData(x8_2 builder) {
        builder.startTable(3);
    }

    public static void addElapsedRealtime(x8_2 builder, long elapsedRealtime) {
        builder.addLong(0, elapsedRealtime, 0);
    }

    public static void addCurrentTime(x8_2 builder, long currentTime) {
        builder.addLong(1, currentTime, 0);
    }

    public static void addSatellites(x8_2 builder, int satellitesOffset) {
        builder.addOffset(2, satellitesOffset, 0);
    }
}
