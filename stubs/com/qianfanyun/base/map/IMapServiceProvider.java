// Stand-in for the host app's map plug-in interface (not served): the methods the plug-in implements.
package com.qianfanyun.base.map;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.qianfanyun.base.entity.LocationResultEntity;

import java.util.List;

public interface IMapServiceProvider {
    void addMarkersToMap(double latitude, double longitude, int defaultIconResource);

    void convertLocationData(LocationResultEntity entity);

    void getLocation(Context context, LocationListener listener);

    void getLocation(Context context, LocationListener listener, boolean isForcePrecise);

    void getPoiData(Context context, String keyWord, double lat, double lng, PoiDataListener listener);

    void getPoiDataWithKey(Context context, String key, String city, PoiDataListener listener);

    void initMap(Bundle savedInstanceState, Context context, FrameLayout mapContainer, MapStateChangeListener mapStateChangeListener);

    void initSdk(Context context, String apiKey, boolean useGoogleMap);

    List<Double> locationDataConvertBaiDuCoordinate(Double latitude, Double longitude);

    void move2MyLocation(double latitude, double longitude);

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void zoomInMapView();

    void zoomOutMapView();
}
