// Stand-in for the map SDK's location client (a device, not rebuilt): reports the newest fix that
// Android's LocationManager has, with address fields from android.location.Geocoder, or an error.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    /** No provider has a fix. */
    public static final int ERROR_NO_FIX = 1;
    /** The app may not read the location. */
    public static final int ERROR_NO_PERMISSION = 2;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) throws Exception {
        this.context = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void stopLocation() {
        started = false;
    }

    /** Releases the client: no answer comes after this. */
    public void onDestroy() {
        started = false;
        listener = null;
    }

    /** Answers once on the main looper, unless stopped first; the plug-in only asks for one-shot fixes. */
    public void startLocation() {
        started = true;
        mainHandler.post(() -> {
            if (started && listener != null) {
                started = false;
                listener.onLocationChanged(locate());
            }
        });
    }

    private AMapLocation locate() {
        AMapLocation result = new AMapLocation();
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            result.errorCode = ERROR_NO_PERMISSION;
            result.errorInfo = "no location permission: " + e.getMessage();
            return result;
        }
        if (best == null) {
            result.errorCode = ERROR_NO_FIX;
            result.errorInfo = "no location fix";
            return result;
        }
        result.latitude = best.getLatitude();
        result.longitude = best.getLongitude();
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(result.latitude, result.longitude, 1);
                if (found != null && !found.isEmpty()) {
                    fillAddress(result, found.get(0));
                }
            } catch (IOException e) {
                result.errorInfo = "no address: " + e.getMessage();
            }
        }
        return result;
    }

    /** Android's Address has no city or area code: a geocoder that knows them puts them in the extras. */
    private static void fillAddress(AMapLocation result, Address address) {
        result.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        result.province = address.getAdminArea();
        result.city = address.getLocality();
        result.district = address.getSubLocality();
        Bundle extras = address.getExtras();
        if (extras != null) {
            result.cityCode = extras.getString("citycode");
            result.adCode = extras.getString("adcode");
        }
    }
}
