/*
 * Stand-in for the soft RTK engine, a native solver behind the SDK. While started it takes the
 * system's GNSS fixes (through the start-up's one GNSS request manager) and hands each on
 * unchanged as an RTK fix: provider "gps", fix type 14 (15 for the HMS stand-in).
 */
package com.amap.ams.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import app.device.AppContext;
import callback.LocationCallback;
import rtk.RtkListener;
import rtk.RtkLocator;

public class GnssSoftLocator extends LocationCallback implements RtkLocator {
    protected int fixType = 14;
    private RtkListener listener;

    public GnssSoftLocator() {
        super("softrtk");
        setMinTime(1000L);
    }

    @Override
    public void init() {
    }

    @Override
    public void setListener(RtkListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        AppContext.locationService.getClient().registerListener(this, AppContext.workerLooper);
    }

    @Override
    public void stop() {
        AppContext.locationService.getClient().unregisterListener(this);
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void onLocationChanged(AmapLocation fix) {
        AmapLocation rtk = new AmapLocation("gps", fixType, fix.getSubType());
        rtk.setLatitude(fix.getLatitude());
        rtk.setLongitude(fix.getLongitude());
        rtk.setAltitude(fix.getAltitude());
        rtk.setAccuracy(fix.getAccuracy());
        rtk.setSpeed(fix.getSpeed());
        rtk.setBearing(fix.getBearing());
        rtk.setLocationUtcTime(fix.getLocationUtcTime());
        rtk.setLocationTickTime(fix.getLocationTickTime());
        if (listener != null) {
            listener.onLocation(rtk);
        }
    }
}
