/*
 * Plain copy of a system sensor's description: identity, type, FIFO sizes, delay limits, power,
 * range and resolution.
 */
package com.amap.location.support.bean.sensor;

/**
 * 系统传感器的描述（android.hardware.Sensor 的副本）
 */
public class AmapSensor {
    public String name;
    public String vendor;
    public int type;
    public String stringType;
    public int fifoMaxEventCount;
    public int fifoReservedEventCount;
    public int id;
    public int maxDelay;
    public int minDelay;
    public float power;
    public int version;
    public float maxRange;
    public float resolution;
}
