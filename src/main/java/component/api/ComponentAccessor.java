package component.api;

import cell.BluetoothProvider;

import app.location.api.CellProvider;

import app.sensor.SensorProvider;

import system.SystemStateProvider;

import scanner.BarometerProvider;

import app.wifi.ErrorReporter;

/**
 * Read-only view of the same six getters as ComponentHost, without lifecycle methods.
 */
public interface ComponentAccessor {

    CellProvider getGnssProvider();

    SensorProvider getSensorProvider();

    BluetoothProvider getCellProvider();

    ErrorReporter getWifiProvider();

    SystemStateProvider getSystemStateProvider();

    BarometerProvider getBluetoothProvider();

}
