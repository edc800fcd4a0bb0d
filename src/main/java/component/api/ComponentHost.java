package component.api;

import app.location.api.CellProvider;

import app.sensor.SensorProvider;

import handler.ScanConfig;

import system.SystemStateProvider;

import scanner.BarometerProvider;

import cell.BluetoothProvider;

import app.wifi.ErrorReporter;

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

    CellProvider getGnssProvider();

    SensorProvider getSensorProvider();

    BluetoothProvider getCellProvider();

    ErrorReporter getWifiProvider();

    SystemStateProvider getSystemStateProvider();

    BarometerProvider getBluetoothProvider();
}
