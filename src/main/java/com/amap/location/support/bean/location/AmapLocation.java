/*
 * Location result that adds a point-cloud type, the locator's priority, a POI id and
 * indoor/outdoor fields to Location, together with a coordinate plausibility check and a distance
 * helper.
 */
package com.amap.location.support.bean.location;

import com.amap.location.type.location.Location;

/**
 * SDK 内部流转的定位结果
 */
public class AmapLocation extends Location {
    /** 大于 0 时为点云（pcd）定位结果 */
    private int pcdType;
    /** 产生该结果的定位器的优先级 */
    private int priority;
    private String poiid;
    /** 室内外判别结果及其置信度 */
    private int iod;
    private int iodConfidence;

    public AmapLocation() {
    }

    public AmapLocation(String provider, int type, int subType) {
        super(provider, type, subType);
    }

    /**
     * 复制一个定位结果（例如把网络定位转为普通定位）
     */
    public AmapLocation(AmapLocation other) {
        // Location's copy constructor copies the base fields and attributes; a null other throws
        // NullPointerException. Fields of subclasses such as AmapLocationNetwork are not carried,
        // so the copy is a plain AmapLocation.
        super(other);
        pcdType = other.pcdType;
        priority = other.priority;
        poiid = other.poiid;
        iod = other.iod;
        iodConfidence = other.iodConfidence;
    }

    /**
     * 非空且经纬度是有效数值、在范围内、不同时为 0 时为正确的定位
     */
    public static boolean isLocationCorrect(AmapLocation location) {
        if (location == null) {
            return false;
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // NaN and out-of-range values fail here; infinity fails too, because its absolute value
        // exceeds the bound. Example: lat 91 is rejected, lat 0 with lng 116.4 passes, and lat 0
        // with lng 0 is rejected below, which is also what a default-constructed location holds.
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            return false;
        }
        return lat != 0 || lng != 0;
    }

    /**
     * 到另一个定位的距离（米）；没有另一个定位时返回 Float.MAX_VALUE
     */
    public float distanceTo(AmapLocation other) {
        if (other == null) {
            return Float.MAX_VALUE;
        }
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        android.location.Location.distanceBetween(getLatitude(), getLongitude(),
                other.getLatitude(), other.getLongitude(), results);
        return results[0];
    }

    public int getPcdType() {
        return pcdType;
    }

    public void setPcdType(int pcdType) {
        this.pcdType = pcdType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPoiid() {
        return poiid;
    }

    public void setPoiid(String poiid) {
        this.poiid = poiid;
    }

    public void setIod(int iod) {
        this.iod = iod;
    }

    public void setIodConfidence(int iodConfidence) {
        this.iodConfidence = iodConfidence;
    }
}
