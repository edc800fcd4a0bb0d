package component.api;

import cell.CellProvider;

import app.location.api.GnssProvider;

import app.sensor.SensorProvider;

import system.CacheStore;

import scanner.BluetoothProvider;

import app.wifi.WifiProvider;

/**
 * Read-only view of the same six getters as ComponentHost, without lifecycle methods.
 */
public interface ComponentAccessor {

    GnssProvider getStrategy();

    SensorProvider getSink();

    CellProvider getState();

    WifiProvider getReporter();

    CacheStore getCache();

    BluetoothProvider getConfig();

}
