/*
 * Per-satellite measurement record: the optional values start at their not-available markers while
 * the other numbers start at 0, and setFlag records which optional values were filled by ORing
 * bits into a private flag that is never cleared.
 */
package com.amap.location.support.bean.gnss;

/**
 * 一颗卫星的 GNSS 原始测量（GnssMeasurement 的副本）。可选字段有值时置位 flag，
 * 没有值时保留"不可用"标记：Double.MAX_VALUE、Long.MAX_VALUE 或 -1
 */
public class AmapGnssMeasurement {
    private int flag;
    public int describeContents;
    public double accumulatedDeltaRangeMeters;
    public int accumulatedDeltaRangeState;
    public double accumulatedDeltaRangeUncertaintyMeters;
    public double automaticGainControlLevelDb = Double.MAX_VALUE;
    public float carrierFrequencyHz = -1;
    public long carrierCycles = Long.MAX_VALUE;
    public double carrierPhase = Double.MAX_VALUE;
    public double carrierPhaseUncertainty = Double.MAX_VALUE;
    /**
     * Starts at 0 like the other unmarked measurements, so an unset value reads the same as a
     * measured 0.
     */
    public double cn0DbHz;
    public String codeType;
    public int constellationType;
    public int multipathIndicator;
    public double pseudorangeRateMetersPerSecond;
    public double pseudorangeRateUncertaintyMetersPerSecond;
    public long receivedSvTimeNanos;
    public long receivedSvTimeUncertaintyNanos;
    public double snrInDb = Double.MAX_VALUE;
    public int state;
    public int svid;
    public double timeOffsetNanos;

    /**
     * Bits combine: setFlag(1) then setFlag(2) leaves flag 3.
     */
    public void setFlag(int bit) {
        flag |= bit;
    }
}
