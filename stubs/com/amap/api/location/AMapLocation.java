// Stand-in for the map SDK's location result (a device's client, not rebuilt).
package com.amap.api.location;

/**
 * Unlike the map SDK's class, which extends android.location.Location, this stub holds only these
 * fields and getters.
 */
public class AMapLocation {
    int errorCode;
    String errorInfo;
    double latitude;
    double longitude;
    String city;
    String address;
    String province;
    String district;
    String cityCode;
    String adCode;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public String getProvince() {
        return province;
    }

    public String getDistrict() {
        return district;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdCode() {
        return adCode;
    }
}
