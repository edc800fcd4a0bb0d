package app.proto;

import com.amap.api.col._3sl.x8_2;

/**
 * The vector of MeasurementInfo tables that MeasurementData holds.
 */
public final class MeasurementList {
    private MeasurementList() {}

    public static int createMeasurementsVector(x8_2 builder, int[] data) {
        return builder.createVectorOfTables(data);
    }
}
