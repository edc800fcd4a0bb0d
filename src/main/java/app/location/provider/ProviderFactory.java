/*
 * Implements ComponentAccessor by handing out this package's platform-backed providers for GNSS,
 * Wi-Fi, cell, system state, sensors and Bluetooth. Each getter builds a new instance on every
 * call and keeps no reference to it. Callers that rely on per-instance state, such as a registered
 * listener, must keep the instance they got.
 */
package app.location.provider;

import app.location.api.GnssProvider;
import app.sensor.SensorProvider;
import app.wifi.WifiInfoProvider;
import cell.CellProvider;
import component.api.ComponentAccessor;
import scanner.BluetoothProvider;
import system.SystemStateProvider;

public class ProviderFactory implements ComponentAccessor {
    public ProviderFactory() {}

    @Override
    public GnssProvider getGnssProvider() {
        return new SystemGnssProvider();
    }

    @Override
    public WifiInfoProvider getWifiProvider() {
        return new WifiProvider();
    }

    @Override
    public CellProvider getCellProvider() {
        return new CellStatusMonitor();
    }

    @Override
    public SystemStateProvider getSystemStateProvider() {
        return new SystemStateMonitor();
    }

    @Override
    public SensorProvider getSensorProvider() {
        return new SystemSensorProvider();
    }

    @Override
    public BluetoothProvider getBluetoothProvider() {
        return new BluetoothScanner();
    }

    /**
     * The int argument is unused, so this builds the same field-less factory as the no-argument
     * constructor.
     */
    public ProviderFactory(int i) {}
}
