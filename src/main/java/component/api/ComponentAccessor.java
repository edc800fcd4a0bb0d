/*
 * Declares getters for six providers: GNSS, sensor, cell, Wi-Fi, system-state and Bluetooth. Each
 * getter returns one provider, and the interface has no lifecycle methods.
 */
package component.api;

import cell.CellProvider;

import app.location.api.GnssProvider;

import app.sensor.SensorProvider;

import system.SystemStateProvider;

import scanner.BluetoothProvider;

import app.wifi.WifiInfoProvider;

public interface ComponentAccessor {

    GnssProvider getGnssProvider();

    SensorProvider getSensorProvider();

    CellProvider getCellProvider();

    WifiInfoProvider getWifiProvider();

    SystemStateProvider getSystemStateProvider();

    BluetoothProvider getBluetoothProvider();

}
