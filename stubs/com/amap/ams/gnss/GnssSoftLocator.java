/*
 * Stand-in for the soft RTK engine, a native solver behind the SDK. While started it takes the
 * system's GNSS fixes (its own GNSS provider from AppContext.providerFactory) and hands each on
 * unchanged as an RTK fix: provider "gps", fix type 14 (15 for the HMS stand-in).
 */
package com.amap.ams.gnss;

import com.amap.location.support.bean.location.AmapLocation;

import app.device.AppContext;
import app.location.api.LocationCallback;
import app.location.provider.Providers;
import rtk.RtkListener;
import rtk.RtkLocator;

public class GnssSoftLocator implements RtkLocator, LocationCallback {
    protected int fixType = 14;
    private final Providers providers = new Providers();
    private RtkListener listener;

    @Override
    public void init() {
    }

    @Override
    public void setListener(RtkListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        providers.getClient().requestGpsUpdates(this, AppContext.workerLooper);
    }

    @Override
    public void stop() {
        providers.getClient().removeGpsUpdates(this);
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public long getMinTimeMs() {
        return 1000L;
    }

    @Override
    public double getMinDistance() {
        return 0;
    }

    @Override
    public void onLocation(AmapLocation fix) {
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

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status) {
    }
}
