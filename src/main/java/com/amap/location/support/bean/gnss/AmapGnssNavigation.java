/*
 * Plain holder for one navigation message: its raw data bytes and the numbers that identify it.
 */
package com.amap.location.support.bean.gnss;

/**
 * GNSS 导航电文（GnssNavigationMessage 的副本）
 */
public class AmapGnssNavigation {
    public byte[] data;
    public int messageId;
    public int status;
    public int submessageId;
    public int svid;
    public int type;
}
