/*
 * Writes one raw GNSS measurement as a table and returns its offset; the offsets of a record's
 * measurements are gathered into an array for MeasurementList.createMeasurementsVector.
 */
package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * FlatBuffers table of one raw GNSS measurement; slots 0-19 in the order of
 * createMeasurementInfo's arguments, codeType being a string offset.
 */
public final class MeasurementInfo {
    private MeasurementInfo() {}

    /**
     * codeType is the offset of a string that must already be in the builder, made before this
     * call, since strings can't be created while a table is open.
     */
    public static int createMeasurementInfo(FlatBufferBuilder builder, int accumulatedDeltaRangeState,
            double accumulatedDeltaRangeMeters, double accumulatedDeltaRangeUncertaintyMeters,
            double automaticGainControlLevelDb, float carrierFrequencyHz, long carrierCycles,
            double carrierPhase, double carrierPhaseUncertainty, double cn0DbHz, int codeType,
            int constellationType, int multipathIndicator, double pseudorangeRateMetersPerSecond,
            double pseudorangeRateUncertaintyMetersPerSecond, long receivedSvTimeNanos,
            long receivedSvTimeUncertaintyNanos, double snrInDb, int state, int svid,
            double timeOffsetNanos) {
        // Twenty slots, matching the highest index 19.
        builder.startTable(20);
        // Zero values, such as a state of 0, are not stored and read back as 0.
        builder.addInt(0, accumulatedDeltaRangeState, 0);
        builder.addDouble(1, accumulatedDeltaRangeMeters, 0);
        builder.addDouble(2, accumulatedDeltaRangeUncertaintyMeters, 0);
        builder.addDouble(3, automaticGainControlLevelDb, 0);
        builder.addFloat(4, carrierFrequencyHz, 0);
        builder.addLong(5, carrierCycles, 0);
        builder.addDouble(6, carrierPhase, 0);
        builder.addDouble(7, carrierPhaseUncertainty, 0);
        builder.addDouble(8, cn0DbHz, 0);
        // An offset of 0 is the default, so passing 0 leaves the code type unset.
        builder.addOffset(9, codeType, 0);
        builder.addInt(10, constellationType, 0);
        builder.addInt(11, multipathIndicator, 0);
        builder.addDouble(12, pseudorangeRateMetersPerSecond, 0);
        builder.addDouble(13, pseudorangeRateUncertaintyMetersPerSecond, 0);
        builder.addLong(14, receivedSvTimeNanos, 0);
        builder.addLong(15, receivedSvTimeUncertaintyNanos, 0);
        builder.addDouble(16, snrInDb, 0);
        builder.addInt(17, state, 0);
        builder.addInt(18, svid, 0);
        builder.addDouble(19, timeOffsetNanos, 0);
        return builder.endTable();
    }
}
