package com.amap.location.support.bean;

/**
 * 随网络定位请求一起上报的传感器特征：气压、光照和不同载噪比门限下的卫星数
 */
public class AmapFps {
    public float pressureSensorValue;
    public float lightSensorValue;
    /** [0]：载噪比大于 0 的卫星数；[1]：大于 20 dB-Hz 的卫星数 */
    public int[] cn0Count = new int[2];
}
