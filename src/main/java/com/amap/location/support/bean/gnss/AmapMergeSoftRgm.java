/*
 * Serializable snapshot of the merged RGM data, holding a validity mark and a satellite count.
 */
package com.amap.location.support.bean.gnss;

import java.io.Serializable;

/**
 * 软件 RTK 求解器合并后的 RGM 数据的快照，由 BeanSerializer 序列化后上传
 */
public class AmapMergeSoftRgm implements Serializable {
    public boolean valid;
    /** 参与合并的卫星数 */
    public int satNum;

    public AmapMergeSoftRgm() {
    }

    /**
     * 复制求解器当前的数据；求解器还没有数据时为无效
     */
    public AmapMergeSoftRgm(AmapMergeSoftRgm source) {
        // A null source leaves the defaults, valid false and satNum 0, so the copy reads as
        // invalid.
        if (source != null) {
            valid = source.valid;
            satNum = source.satNum;
        }
    }
}
