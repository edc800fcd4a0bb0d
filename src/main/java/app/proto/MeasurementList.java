package app.proto;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * The vector of MeasurementInfo tables that MeasurementData holds.
 */
public final class MeasurementList {
    private MeasurementList() {}

    public static int createMeasurementsVector(FlatBufferBuilder builder, int[] data) {
        return builder.createVectorOfTables(data);
    }
}
