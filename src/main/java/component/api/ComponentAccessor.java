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

    CellProvider getStrategy();

    SensorProvider getSink();

    BluetoothProvider getState();

    ErrorReporter getReporter();

    SystemStateProvider getCache();

    BarometerProvider getConfig();

}
