/*
 * Declares the device, system and app values an implementation supplies, and setters for the
 * identifiers that can be assigned to it.
 */
package app.provider;

/**
 * Device identity behind the request header: DeviceInfo implements it, HeaderConfig reads it.
 */
public interface DeviceInfoProvider {
    String getModel();

    String getManufacturer();

    String getBrand();

    String getImei();

    void setImei(String imei);

    String getImsi();

    String getOsVersion();

    int getSdkInt();

    void setSerialNumber(String serialNumber);

    String getSerialNumber();

    String getMacAddress();

    String getAndroidId();

    void setTid(String tid);

    String getTid();

    String getDiu();

    void setDiu(String diu);

    String getAdiu();

    void setAdiu(String adiu);

    /**
     * Both adcode accessors are marked deprecated, so new callers get a compiler warning.
     */
    @Deprecated
    String getAdcode();

    @Deprecated
    void setAdcode(String adcode);

    String getOaid();

    void setOaid(String oaid);

    /**
     * {versionName, versionCode, app label}.
     */
    String[] getAppVersion();

    long getReserved();

    String getPackageName();
}
