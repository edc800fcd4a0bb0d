package com.amap.location.support.bean.wifi;

/**
 * 当前 Wi-Fi 连接的 DHCP 信息（android.net.DhcpInfo 的副本）
 */
public class AmapDhcpInfo {
    public int ipAddress;
    public int gateway;
    public int netmask;
    public int dns1;
    public int dns2;
    public int serverAddress;
    public int leaseDuration;
}
