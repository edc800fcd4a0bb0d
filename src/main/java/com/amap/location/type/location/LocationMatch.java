/*
 * Plain holder for one road-match result: road class, road form, link type, link score and the
 * fix's UTC time in ms. Each value is a public field that its getter returns as is, with no check
 * or conversion.
 */
package com.amap.location.type.location;

/**
 * 道路匹配结果：匹配到的道路等级、道路形态、link 类型和匹配得分
 */
public class LocationMatch {
    /** 道路等级，0-2 为主要道路 */
    public int roadClass;
    /** 道路形态 */
    public int formWay;
    /** link 类型，2 为隧道或匝道 */
    public int linkType;
    public int linkScore;
    /** 匹配对应的定位时间，UTC 毫秒 */
    public long locationUtcTime;

    public int getRoadClass() {
        return roadClass;
    }

    public int getFormWay() {
        return formWay;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getLinkScore() {
        return linkScore;
    }

    public long getLocationUtcTime() {
        return locationUtcTime;
    }
}
