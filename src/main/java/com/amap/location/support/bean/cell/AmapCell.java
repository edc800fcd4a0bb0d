/*
 * Holds one cell's identity, signal and times; getKey joins the four identity numbers with
 * underscores, so mcc 460, mnc 0, lac 4096 and cid 123 give "460_0_4096_123".
 */
package com.amap.location.support.bean.cell;

/**
 * 一个基站：标识、信号强度和时间
 */
public class AmapCell {
    public int mcc;
    public int mnc;
    public int lac;
    public long cid;
    public int signalStrength;
    /** 由新接口（CellInfo）得到时为 true */
    public boolean newApi;
    /** 测量时间，与 AppContext.clock.now() 同一时间基准，毫秒 */
    public long timeStamp;
    /** 信号最后一次变化的时间，UTC 毫秒 */
    public long lastUpdateUtcMills;

    /**
     * 区分基站的键：mcc_mnc_lac_cid
     */
    public String getKey() {
        return mcc + "_" + mnc + "_" + lac + "_" + cid;
    }
}
