/*
 * Builds the root table of a satellite-status record: the SatelliteInfo offsets become a vector
 * first, then the table is started, its three fields added, and the caller ends it with
 * builder.endTable().
 */
package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * FlatBuffers root table of one satellite-status record: slot 0 elapsedRealtime, 1 currentTime,
 * 2 satellites (vector of SatelliteInfo).
 */
public final class SatelliteData {
    private SatelliteData() {}

    /**
     * Must run before startSatelliteData, as no vector can be built inside an open table.
     */
    public static int createSatellitesVector(FlatBufferBuilder builder, int[] data) {
        return builder.createVectorOfTables(data);
    }

    public static void startSatelliteData(FlatBufferBuilder builder) {
        builder.startTable(3);
    }

    public static void addElapsedRealtime(FlatBufferBuilder builder, long elapsedRealtime) {
        builder.addLong(0, elapsedRealtime, 0);
    }

    public static void addCurrentTime(FlatBufferBuilder builder, long currentTime) {
        builder.addLong(1, currentTime, 0);
    }

    public static void addSatellites(FlatBufferBuilder builder, int satellitesOffset) {
        builder.addOffset(2, satellitesOffset, 0);
    }
}
