/*
 * Plain holder for location request parameters: app and device identity strings, GPS, network and
 * cache flags, an optional provider response, runtime state and sensor settings. All fields are
 * public and set directly.
 */
package app.location.config;

import app.setting.SensorSettings;
import location.response.ProviderResponse;

public class LocationParams {

    /* ===== 基础信息 ===== */
    public String packageName;
    public String appKey;
    public String sdkVersion;

    /* ===== 设备信息 ===== */
    public String brand;
    public String model;
    public String deviceId;
    public String imei;
    public String macAddress;

    /* ===== 控制标识 ===== */
    public FlagSet flags = new FlagSet();
    /**
     * By default caching is allowed and neither "only" flag restricts providers.
     */
    public static class FlagSet {
        public boolean useGpsOnly = false;
        public boolean useNetworkOnly = false;
        public boolean allowCache = true;
    }

    /* ===== 环境状态 ===== */
    public boolean enableGps = true;
    public boolean enableNetwork = true;

    /* ===== 配置上下文 ===== */
    public ProviderHolder providerHolder;

    public static class ProviderHolder {
        public ProviderResponse provider;
    }

    // ===== 运行态 =====
    public LocationState state;

    // ===== 传感器配置 =====
    public SensorSettings sensorConfig;
    public boolean enableWifi;

    /**
     * Leaves every reference field null except flags, which always starts as a new FlagSet.
     */
    public LocationParams() {
    }
}
