/*
 * Writes one satellite's status as a table and gives its offset for
 * SatelliteData.createSatellitesVector.
 */
package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * FlatBuffers table of one satellite's status; slots 0-8 in the order of createSatelliteInfo's
 * arguments, booleans as bytes.
 */
public final class SatelliteInfo {
    private SatelliteInfo() {}

    public static int createSatelliteInfo(FlatBufferBuilder builder, byte usedInFix, int svid, float cn0,
            float elevation, float azimuth, int systemType, byte hasEphemeris, byte hasAlmanac,
            float carrierFrequencyHz) {
        builder.startTable(9);
        // The flags are bytes with default 0, so a flag of 0 stores nothing and reads back as 0,
        // while a nonzero one is stored.
        builder.addByte(0, usedInFix, 0);
        builder.addInt(1, svid, 0);
        builder.addFloat(2, cn0, 0);
        builder.addFloat(3, elevation, 0);
        builder.addFloat(4, azimuth, 0);
        builder.addInt(5, systemType, 0);
        builder.addByte(6, hasEphemeris, 0);
        builder.addByte(7, hasAlmanac, 0);
        builder.addFloat(8, carrierFrequencyHz, 0);
        return builder.endTable();
    }
}
