/*
 * Network-location result that carries the server's reply alongside the coordinates: result type
 * codes, coordinate flag, scenario confidence, main cell, address parts, floor and control data.
 * It also holds the SDK's own record of location type, cache source, trace id and a parse-error
 * mark. The server codes are held as strings, and every field stays null, 0 or false until its
 * setter runs.
 */
package com.amap.location.support.bean.location;

/**
 * 网络定位服务返回的定位结果，带有服务端的类型、地址和控制信息
 */
public class AmapLocationNetwork extends AmapLocation {
    /**
     * Setters store their arguments as given; nothing here checks or converts them.
     */
    private String retype;
    private String rdesc;
    private String resubtype;
    /** "0" 或 "1"，坐标系标记 */
    private String coord;
    private int scenarioConfidence;
    private String mainCell;
    /** 解析失败时为 true */
    private boolean error;
    /**
     * Kept apart from error: isCorrect does not read serverError, so a result with a server error
     * code and valid coordinates still counts as correct.
     */
    private int serverError;
    private String adcode;
    private String citycode;
    private String country;
    private String province;
    private String city;
    private String district;
    private String road;
    private String street;
    private String number;
    private String aoiname;
    private String desc;
    private String poiname;
    /**
     * Floor as an integer, unlike the floor text that ProtoPoi and ProtoPoiStatus decode.
     */
    private int floor;
    private String controlType;
    /** 网络定位类型 1-4 */
    private int locType;
    /** 结果来源："new"、"mem"、"file"、"wifioff" */
    private String cacheType;
    private String serverTraceId;
    private boolean hdBluetoothLocation;

    /**
     * 解析无误且坐标正确时为 true
     */
    public boolean isCorrect() {
        // error is tested first, then the inherited coordinate check. Example: error false, lat
        // 39.9 and lng 116.4 give true; the same with error true, or with lat and lng both 0,
        // gives false.
        return !error && isLocationCorrect(this);
    }

    public String getRetype() {
        return retype;
    }

    public void setRetype(String retype) {
        this.retype = retype;
    }

    public void setRdesc(String rdesc) {
        this.rdesc = rdesc;
    }

    public String getResubtype() {
        return resubtype;
    }

    public void setResubtype(String resubtype) {
        this.resubtype = resubtype;
    }

    public void setCoord(String coord) {
        this.coord = coord;
    }

    public void setScenarioConfidence(int scenarioConfidence) {
        this.scenarioConfidence = scenarioConfidence;
    }

    public void setMainCell(String mainCell) {
        this.mainCell = mainCell;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setServerError(int serverError) {
        this.serverError = serverError;
    }

    public void setAdcode(String adcode) {
        this.adcode = adcode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setRoad(String road) {
        this.road = road;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAoiname(String aoiname) {
        this.aoiname = aoiname;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPoiname(String poiname) {
        this.poiname = poiname;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public int getLocType() {
        return locType;
    }

    /**
     * The 1 to 4 range is not enforced here; any int is stored.
     */
    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getCacheType() {
        return cacheType;
    }

    public void setCacheType(String cacheType) {
        this.cacheType = cacheType;
    }

    public String getServerTraceId() {
        return serverTraceId;
    }

    public void setServerTraceId(String serverTraceId) {
        this.serverTraceId = serverTraceId;
    }

    public boolean isHDBluetoothLocation() {
        return hdBluetoothLocation;
    }

    public void setHDBluetoothLocation(boolean hdBluetoothLocation) {
        this.hdBluetoothLocation = hdBluetoothLocation;
    }
}
