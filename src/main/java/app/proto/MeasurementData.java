/*
 * Builds the root table of a measurement record field by field; the measurements vector and clock
 * table are built first, since a FlatBuffers table can't be started while another is open, and the
 * caller closes it with builder.endTable().
 */
package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * FlatBuffers root table of one measurement record: slot 0 elapsedRealtime, 1 currentTime,
 * 2 measurements (vector of MeasurementInfo), 3 clock (ClockInfo).
 */
public final class MeasurementData {
    private MeasurementData() {}

    public static void startMeasurementData(FlatBufferBuilder builder) {
        builder.startTable(4);
    }

    public static void addElapsedRealtime(FlatBufferBuilder builder, long elapsedRealtime) {
        builder.addLong(0, elapsedRealtime, 0);
    }

    public static void addCurrentTime(FlatBufferBuilder builder, long currentTime) {
        builder.addLong(1, currentTime, 0);
    }

    /**
     * Takes the offset from MeasurementList.createMeasurementsVector.
     */
    public static void addMeasurements(FlatBufferBuilder builder, int measurementsOffset) {
        builder.addOffset(2, measurementsOffset, 0);
    }

    public static void addClock(FlatBufferBuilder builder, int clockOffset) {
        builder.addOffset(3, clockOffset, 0);
    }
}
