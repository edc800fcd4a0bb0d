/*
 * Writes one receiver clock table into a FlatBufferBuilder and gives back its offset, which
 * MeasurementData.addClock takes.
 */
package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * FlatBuffers table of one GNSS receiver clock; slots 0-10 in the order of createClockInfo's
 * arguments.
 */
public final class ClockInfo {
    private ClockInfo() {}

    public static int createClockInfo(FlatBufferBuilder builder, double biasNanos, double biasUncertaintyNanos,
            double driftNanosPerSecond, double driftUncertaintyNanosPerSecond, long fullBiasNanos,
            int hardwareClockDiscontinuityCount, int leapSecond, long timeNanos,
            double timeUncertaintyNanos, long elapsedRealtimeNanos,
            double elapsedRealtimeUncertaintyNanos) {
        // The slot count given here must cover the highest slot added, 10, and no other table may
        // be under construction in the builder at this point.
        builder.startTable(11);
        // Each field whose value equals its default of 0 is left out of the buffer and reads back
        // as 0.
        builder.addDouble(0, biasNanos, 0);
        builder.addDouble(1, biasUncertaintyNanos, 0);
        builder.addDouble(2, driftNanosPerSecond, 0);
        builder.addDouble(3, driftUncertaintyNanosPerSecond, 0);
        builder.addLong(4, fullBiasNanos, 0);
        builder.addInt(5, hardwareClockDiscontinuityCount, 0);
        builder.addInt(6, leapSecond, 0);
        builder.addLong(7, timeNanos, 0);
        builder.addDouble(8, timeUncertaintyNanos, 0);
        builder.addLong(9, elapsedRealtimeNanos, 0);
        builder.addDouble(10, elapsedRealtimeUncertaintyNanos, 0);
        return builder.endTable();
    }
}
