package component.api;

import cell.CellProvider;

import sensor.SensorProvider;

import handler.ScanConfig;

import cache.CacheStore;

import barometer.BarometerProvider;

import bluetooth.BluetoothProvider;

import report.ErrorReporter;

/**
 * 采集组件常用属性的统一抽象接口
 */
public interface ComponentHost {

    /**
     * Adds init and stop to the getters of ComponentAccessor; it does not extend that interface.
     */
    @Deprecated
    void init(ScanConfig config);

    void stop();

    CellProvider getStrategy();

    SensorProvider getSink();

    BluetoothProvider getState();

    ErrorReporter getReporter();

    CacheStore getCache();

    BarometerProvider getConfig();
}
