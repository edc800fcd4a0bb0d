/*
 * Both BluetoothScanListener registrations (setListener and startIbeaconScan) take a looper handle
 * along with the listener, and each has a matching call that drops that listener.
 */
package scanner;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;

import java.util.List;

import handler.LooperHandle;

/**
 * The system Bluetooth provider: classic discovery, bonded devices and the iBeacon scan.
 */
public interface BluetoothProvider {
    List<AmapBluetooth> getBondedDevices();

    boolean startIbeaconScan(BluetoothScanListener reporter, LooperHandle config);

    boolean stopIbeaconScan(BluetoothScanListener reporter);

    boolean hasBleFeature();

    boolean setListener(BluetoothScanListener reporter, LooperHandle config);

    boolean unregisterListener(BluetoothScanListener reporter);

    boolean isBluetoothEnabled();

    boolean startScan(int type);

    boolean stopScan(int type);

    /**
     * The two result getters take a timeout in milliseconds instead of a listener.
     */
    List<AmapBluetooth> getIbeaconResults(int timeoutMs);

    List<AmapBluetooth> getNearbyDevices(int timeoutMs);

    boolean hasScanPermission();

    boolean isScanReady();
}
