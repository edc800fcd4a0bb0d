package scanner;

import com.amap.location.support.bean.bluetooth.AmapBluetooth;

import java.util.List;

/**
 * Receives Bluetooth scan results: scan type 1 for classic discovery, 2 for iBeacons.
 */
public interface BluetoothScanListener {
    void onResult(int scanType, List<AmapBluetooth> devices);
}
