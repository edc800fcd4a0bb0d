/*
 * Adds the iBeacon identifiers, the transmit power and an estimated distance to a Bluetooth device
 * record.
 */
package com.amap.location.support.bean.bluetooth;

/**
 * iBeacon 设备：广播中的 UUID、major、minor、发射功率，以及由此估算的距离
 */
public class AmapBluetoothIBeacon extends AmapBluetooth {
    public String uuid;
    public int major;
    public int minor;
    public int txPower;
    /** 估算距离，米 */
    public double distance;
}
