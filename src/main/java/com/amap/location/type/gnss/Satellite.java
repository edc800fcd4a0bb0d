/*
 * Immutable base for a satellite's signal strength and whether it was used in the fix, both fixed
 * at construction.
 */
package com.amap.location.type.gnss;

/**
 * 一颗卫星的状态
 */
public class Satellite {
    private final float cn0;
    private final boolean usedInFix;

    public Satellite(float cn0, boolean usedInFix) {
        this.cn0 = cn0;
        this.usedInFix = usedInFix;
    }

    /** 载噪比，dB-Hz */
    public float getCn0() {
        return cn0;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }
}
