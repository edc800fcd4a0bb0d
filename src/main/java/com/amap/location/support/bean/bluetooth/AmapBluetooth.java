/*
 * Plain data holder for one Bluetooth device; the BLE and iBeacon subclasses add fields taken from
 * the device's advertisement.
 */
package com.amap.location.support.bean.bluetooth;

/**
 * 扫描到或已配对的蓝牙设备
 */
public class AmapBluetooth {
    /** 扫描时间，开机以来的毫秒 */
    public long systemTickTime;
    public int rssi;
    /** MAC 地址转成的长整数 */
    public long mac;
    /** 设备类型；10 为 iBeacon */
    public int type;
    public String name;
    public int mainDeviceType;
    public int subDeviceType;
    public boolean connected;
    public boolean bonded;
}
