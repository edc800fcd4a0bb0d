/*
 * Adds the advertised transmit power and the raw advertisement bytes to a Bluetooth device.
 */
package com.amap.location.support.bean.bluetooth;

/**
 * 低功耗蓝牙设备，带广播的发射功率和原始广播数据
 */
public class AmapBluetoothBLE extends AmapBluetooth {
    public int txPower;
    public byte[] bytes;
}
