/*
 * Mutable location result: plain fields with getters and setters for position, accuracy, motion,
 * time, type and semantics, plus a map of optional attributes keyed by name. The copy constructor
 * duplicates every field and gives the copy its own attribute map. The typed getOptAttr readers
 * convert whatever number was stored and fall back to a default when the key is missing or the
 * value has the wrong type.
 */
package com.amap.location.type.location;

import java.util.HashMap;
import java.util.Map;

/**
 * 定位结果：坐标、精度、时间、类型和可选属性（opt attr）
 */
public class Location {
    private String provider;
    private double latitude;
    private double longitude;
    private double altitude;
    private float accuracy;
    private float speed;
    private float bearing;
    private float bearingAccuracyDegrees;
    private float speedAccuracyMetersPerSecond;
    private float verticalAccuracyMeters;
    /** UTC 时间，毫秒 */
    private long locationUtcTime;
    /** 开机以来的时间，纳秒 */
    private long locationTickTime;
    private int type;
    private int subType;
    private int diagnosisType;
    /** 语义信息，JSON 数组字符串 */
    private String semantics;
    /**
     * A HashMap, so null values are allowed, and this class adds no locking around it.
     */
    private final Map<String, Object> optAttrs = new HashMap<>();

    /**
     * Leaves every field at 0 or null; with latitude and longitude both 0,
     * AmapLocation.isLocationCorrect rejects such a location until coordinates are set.
     */
    public Location() {
    }

    public Location(String provider, int type, int subType) {
        this.provider = provider;
        this.type = type;
        this.subType = subType;
    }

    /**
     * 复制另一个定位的全部字段，可选属性复制到新的表中
     */
    public Location(Location other) {
        provider = other.provider;
        latitude = other.latitude;
        longitude = other.longitude;
        altitude = other.altitude;
        accuracy = other.accuracy;
        speed = other.speed;
        bearing = other.bearing;
        bearingAccuracyDegrees = other.bearingAccuracyDegrees;
        speedAccuracyMetersPerSecond = other.speedAccuracyMetersPerSecond;
        verticalAccuracyMeters = other.verticalAccuracyMeters;
        locationUtcTime = other.locationUtcTime;
        locationTickTime = other.locationTickTime;
        type = other.type;
        subType = other.subType;
        diagnosisType = other.diagnosisType;
        semantics = other.semantics;
        // Values are shared, not copied: later puts or removals on either map do not affect the
        // other, but a mutable value object is seen through both.
        optAttrs.putAll(other.optAttrs);
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setBearingAccuracyDegrees(float bearingAccuracyDegrees) {
        this.bearingAccuracyDegrees = bearingAccuracyDegrees;
    }

    public float getSpeedAccuracyMetersPerSecond() {
        return speedAccuracyMetersPerSecond;
    }

    public void setSpeedAccuracyMetersPerSecond(float speedAccuracyMetersPerSecond) {
        this.speedAccuracyMetersPerSecond = speedAccuracyMetersPerSecond;
    }

    public void setVerticalAccuracyMeters(float verticalAccuracyMeters) {
        this.verticalAccuracyMeters = verticalAccuracyMeters;
    }

    public long getLocationUtcTime() {
        return locationUtcTime;
    }

    public void setLocationUtcTime(long locationUtcTime) {
        this.locationUtcTime = locationUtcTime;
    }

    public long getLocationTickTime() {
        return locationTickTime;
    }

    public void setLocationTickTime(long locationTickTime) {
        this.locationTickTime = locationTickTime;
    }

    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getDiagnosisType() {
        return diagnosisType;
    }

    public void setDiagnosisType(int diagnosisType) {
        this.diagnosisType = diagnosisType;
    }

    public String getSemantics() {
        return semantics;
    }

    public void setSemantics(String semantics) {
        this.semantics = semantics;
    }

    public void putOptAttr(String key, Object value) {
        optAttrs.put(key, value);
    }

    public Object getOptAttr(String key) {
        return optAttrs.get(key);
    }

    /**
     * True even when the stored value is null, whereas getOptAttr returns null both in that case
     * and for a missing key.
     */
    public boolean has(String key) {
        return optAttrs.containsKey(key);
    }

    /**
     * 任一数值类型（Byte、Integer、Long、Double…）都转为 int；没有或不是数值时返回默认值
     */
    public int getOptAttrInt(String key, int def) {
        Object value = optAttrs.get(key);
        // intValue narrows: a Double 3.7 gives 3, and a Long 4294967301 keeps only its low 32 bits
        // and gives 5. A String such as "7" is not a Number and yields def.
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getOptAttrLong(String key, long def) {
        Object value = optAttrs.get(key);
        // A Double 2.9 gives 2; an Integer widens unchanged.
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getOptAttrDouble(String key, double def) {
        Object value = optAttrs.get(key);
        // Integers and longs widen to double; a Long above 2^53 may lose its lowest digits.
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getOptAttrBoolean(String key, boolean def) {
        Object value = optAttrs.get(key);
        // Only a Boolean object counts; the string "true" or the number 1 gives def.
        return value instanceof Boolean ? (Boolean) value : def;
    }
}
