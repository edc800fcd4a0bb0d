/*
 * Immutable record of one satellite from the system's status report: cn0 and usedInFix are kept by
 * the Satellite base class, and the remaining values are stored here once by the constructor and
 * only read back through getters.
 */
package com.amap.location.support.bean.gnss;

import com.amap.location.type.gnss.Satellite;

/**
 * 系统卫星状态（GnssStatus / GpsSatellite）中的一颗卫星
 */
public class AmapSatellite extends Satellite {
    /** 星座类型，同 GnssStatus.CONSTELLATION_*；旧接口为 0 */
    private final int systemType;
    private final int svid;
    private final float elevation;
    private final float azimuth;
    private final boolean hasEphemeris;
    private final boolean hasAlmanac;
    private final boolean hasCarrierFrequency;
    private final float carrierFrequencyHz;

    /**
     * Arguments are stored as given, with no range checks; cn0 and usedInFix go straight to the
     * base constructor.
     */
    public AmapSatellite(int systemType, int svid, float cn0, boolean usedInFix, float elevation,
            float azimuth, boolean hasEphemeris, boolean hasAlmanac, boolean hasCarrierFrequency,
            float carrierFrequencyHz) {
        super(cn0, usedInFix);
        this.systemType = systemType;
        this.svid = svid;
        this.elevation = elevation;
        this.azimuth = azimuth;
        this.hasEphemeris = hasEphemeris;
        this.hasAlmanac = hasAlmanac;
        this.hasCarrierFrequency = hasCarrierFrequency;
        this.carrierFrequencyHz = carrierFrequencyHz;
    }

    public int getSystemType() {
        return systemType;
    }

    public int getSvid() {
        return svid;
    }

    /**
     * Elevation and azimuth are kept as floats in whatever units the caller passed; no conversion
     * happens here.
     */
    public float getElevation() {
        return elevation;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public boolean isHasEphemeris() {
        return hasEphemeris;
    }

    public boolean isHasAlmanac() {
        return hasAlmanac;
    }

    public float getCarrierFrequencyHz() {
        return carrierFrequencyHz;
    }
}
