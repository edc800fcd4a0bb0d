package com.amap.location.support.bean.wifi;

/**
 * 一个 Wi-Fi 热点：MAC、信号强度、是否已连接和时间
 */
public class AmapWifi {
    /** BSSID 转成的长整数 */
    public long mac;
    public int rssi;
    public boolean connected;
    /** 扫描时间，与 AppContext.clock.now() 同一时间基准，毫秒 */
    public long timestamp;
    /** 信号最后一次变化的时间，UTC 毫秒 */
    public long lastUpdateUtcMills;

    /**
     * 区分热点的键：MAC
     */
    public String getKey() {
        return String.valueOf(mac);
    }
}
