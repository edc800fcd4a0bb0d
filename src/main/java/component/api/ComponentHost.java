/*
 * Offers the same six provider getters as ComponentAccessor, plus two lifecycle methods: init,
 * which takes a LooperHandle and is marked deprecated, and stop.
 */
package component.api;

import app.location.api.GnssProvider;

import app.sensor.SensorProvider;

import handler.LooperHandle;

import system.SystemStateProvider;

import scanner.BluetoothProvider;

import cell.CellProvider;

import app.wifi.WifiInfoProvider;

/**
 * 采集组件常用属性的统一抽象接口
 */
public interface ComponentHost {

    @Deprecated
    void init(LooperHandle config);

    void stop();

    GnssProvider getGnssProvider();

    SensorProvider getSensorProvider();

    CellProvider getCellProvider();

    WifiInfoProvider getWifiProvider();

    SystemStateProvider getSystemStateProvider();

    BluetoothProvider getBluetoothProvider();
}
