package component.api;

import bluetooth.BluetoothProvider;

import cell.CellProvider;

import sensor.SensorProvider;

import cache.CacheStore;

import barometer.BarometerProvider;

import report.ErrorReporter;

/**
 * Read-only view of the same six getters as ComponentHost, without lifecycle methods.
 */
public interface ComponentAccessor {

    CellProvider getStrategy();

    SensorProvider getSink();

    BluetoothProvider getState();

    ErrorReporter getReporter();

    CacheStore getCache();

    BarometerProvider getConfig();

}
