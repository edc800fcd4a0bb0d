package com.amap.location.gnss.algo.core;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;

import java.util.List;

import app.device.AppContext;

/**
 * One batch of raw GNSS measurements with its receiver clock, stamped on arrival with the wall
 * clock (unixTimeMillis) and the monotonic clock (tickTime), both in ms.
 */
public class AmapGnssMeasurementsEvent {
    public final long unixTimeMillis;
    public final long tickTime;
    public final List<AmapGnssMeasurement> measurementList;
    public final AmapGnssClock clock;

    public AmapGnssMeasurementsEvent(List<AmapGnssMeasurement> measurementList, AmapGnssClock clock) {
        this.measurementList = measurementList;
        this.clock = clock;
        unixTimeMillis = AppContext.clock.utcTime();
        tickTime = AppContext.clock.tickTime();
    }
}
