package app.proto;

import com.amap.api.col._3sl.x8_2;

/**
 * FlatBuffers root table of one measurement record: slot 0 elapsedRealtime, 1 currentTime,
 * 2 measurements (vector of MeasurementInfo), 3 clock (ClockInfo).
 */
public final class MeasurementData {
    private MeasurementData() {}

    public static void startMeasurementData(x8_2 builder) {
        builder.startTable(4);
    }

    public static void addElapsedRealtime(x8_2 builder, long elapsedRealtime) {
        builder.addLong(0, elapsedRealtime, 0);
    }

    public static void addCurrentTime(x8_2 builder, long currentTime) {
        builder.addLong(1, currentTime, 0);
    }

    public static void addMeasurements(x8_2 builder, int measurementsOffset) {
        builder.addOffset(2, measurementsOffset, 0);
    }

    public static void addClock(x8_2 builder, int clockOffset) {
        builder.addOffset(3, clockOffset, 0);
    }
}
