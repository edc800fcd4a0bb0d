/*
 * Receiver clock record whose optional values are paired with bits in a private flag: setFlag ORs
 * a bit in, and each has method tests one bit, reading only flag and never the field it names.
 */
package com.amap.location.support.bean.gnss;

/**
 * GNSS 接收机时钟（GnssClock 的副本）。可选字段有值时置位 flag，没有值时保留"不可用"标记：
 * Double.MAX_VALUE、Long.MAX_VALUE 或 -1
 */
public class AmapGnssClock {
    private int flag;
    public int describeContents;
    public double biasNanos = Double.MAX_VALUE;
    public double biasUncertaintyNanos = -1;
    public double driftNanosPerSecond = Double.MAX_VALUE;
    public double driftUncertaintyNanosPerSecond = -1;
    public long elapsedRealtimeNanos;
    public double elapsedRealtimeUncertaintyNanos = -1;
    public long fullBiasNanos = Long.MAX_VALUE;
    public int hardwareClockDiscontinuityCount;
    public int leapSecond = -1;
    public long timeNanos;
    public double timeUncertaintyNanos = -1;

    /**
     * Bits accumulate and are never cleared: setFlag(0x08) then setFlag(0x04) leaves flag 0x0C, so
     * hasBiasNanos and hasFullBiasNanos both return true.
     */
    public void setFlag(int bit) {
        flag |= bit;
    }

    public boolean hasBiasNanos() {
        return (flag & 0x08) != 0;
    }

    public boolean hasFullBiasNanos() {
        return (flag & 0x04) != 0;
    }

    public boolean hasElapsedRealtimeNanos() {
        return (flag & 0x80) != 0;
    }

    public boolean hasElapsedRealtimeUncertaintyNanos() {
        return (flag & 0x100) != 0;
    }
}
