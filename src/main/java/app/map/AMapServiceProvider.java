/*
 * Wraps the AMap location, map and search SDKs behind IMapServiceProvider. It provides one-shot
 * location fixes, POI searches, an embedded map view and conversion to Baidu coordinates. initSdk
 * has to run first: it stores the context and API key and records privacy consent, which the
 * clients and initMapsSdk rely on. initMapsSdk then initializes the map SDK once, guarded by
 * sdkInitialized. initMap creates mapView and aMap, which the marker, camera, zoom and lifecycle
 * methods use afterwards. Location and search results arrive asynchronously through the listener
 * passed to each call and are converted into the app's own entity types.
 */
package app.map;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.qianfanyun.base.entity.LocationResultEntity;
import com.qianfanyun.base.entity.PoisEntity;
import com.qianfanyun.base.map.IMapServiceProvider;
import com.qianfanyun.base.map.LocationListener;
import com.qianfanyun.base.map.MapStateChangeListener;
import com.qianfanyun.base.map.PoiDataListener;
import com.wangjing.utilslibrary.CoordinateUtils;
import com.wangjing.utilslibrary.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 高德地图服务提供商
 * 实现了IMapServiceProvider接口，用于在高德地图上进行定位、地图展示、POI搜索等功能
 */
public class AMapServiceProvider implements IMapServiceProvider {
    /**
     * Stored by initSdk and read by initMapsSdk; the location client, POI search and map view use
     * the context passed to their own calls instead.
     */
    public Context context;
    public String apiKey;
    /**
     * Created by initMap and null until then, which is why the lifecycle methods check it before
     * forwarding.
     */
    public MapView mapView;
    /**
     * Obtained from mapView in initMap; addMarkersToMap and the zoom methods use it without a null
     * check, so initMap must have run before they are called.
     */
    public AMap aMap;
    /**
     * Guard that lets initMapsSdk do its work only once per instance, however many times
     * getLocation or initMap call it.
     */
    public boolean sdkInitialized=false;

    /**
     * Initializes the map SDK with the context and key saved by initSdk; if initSdk has not run,
     * both values are still null.
     */
    public void initMapsSdk() {

        if (sdkInitialized) {
            return;
        }
        try {
            MapsInitializer.initialize(context);
            MapsInitializer.setApiKey(apiKey);
        } catch (RemoteException e) {

        }
        // Set after the attempt whether or not it threw, so later calls skip initialization
        // entirely.
        sdkInitialized=true;

    }

    @Override
    public void addMarkersToMap(double latitude, double longitude, int defaultIconResource) {
        LatLng latLng = new LatLng(latitude, longitude);
        // The marker uses the given drawable resource as its icon and can be dragged by the user.
        MarkerOptions markerOption = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(defaultIconResource))
                .position(latLng)
                .draggable(true);
        aMap.addMarker(markerOption);
    }

    @Override
    public void convertLocationData(LocationResultEntity enetity) {
        Double latitude = enetity.getLatitude();
        Double longitude = enetity.getLongitude();
        // The returned array is written back in place: index 0 becomes the entity's latitude and
        // index 1 its longitude.
        double[] doubles = CoordinateUtils.convertToBaiduCoordinate(latitude, longitude);
        enetity.setLatitude(doubles[0]);
        enetity.setLongitude(doubles[1]);
    }

    /**
     * 获取位置信息
     *
     * @param context  上下文
     * @param listener 地图服务监听
     */
    @Override
    public void getLocation(Context context, LocationListener listener) {
        // Ensures the map SDK is initialized before the location client is built; this depends on
        // initSdk having stored the context and key.
        initMapsSdk();
        AMapLocationClient mLocationClient;
        try {
            // Each call builds a new client. Because of setOnceLocation(true), the listener fires
            // for a single fix, after which the client is destroyed.
            mLocationClient = new AMapLocationClient(context);
            //声明mLocationOption对象
            AMapLocationClientOption mLocationOption;
            mLocationOption = new AMapLocationClientOption();
            // The callback handles a single fix. On success it copies the coordinates and every
            // address part into a fresh entity; on failure it reports a message to locationError.
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // An error code of 0 is the only case treated as success; a null location and
                    // any non-zero code both go to the error branch.
                    if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                        LocationResultEntity locationResultEntity = new LocationResultEntity();
                        //可在其中解析amapLocation获取相应内容。
                        Double latitude = aMapLocation.getLatitude();//获取纬度
                        locationResultEntity.setLatitude(latitude);
                        Double longitude = aMapLocation.getLongitude();//获取经度
                        locationResultEntity.setLongitude(longitude);
                        String city = aMapLocation.getCity();
                        locationResultEntity.setCity(city);
                        String address = aMapLocation.getAddress();
                        locationResultEntity.setAddress(address);
                        String province = aMapLocation.getProvince();
                        locationResultEntity.setProvince(province);
                        String district = aMapLocation.getDistrict();
                        locationResultEntity.setDistrict(district);
                        String cityCode = aMapLocation.getCityCode();
                        locationResultEntity.setCityCode(cityCode);
                        String adCode = aMapLocation.getAdCode();
                        locationResultEntity.setAdCode(adCode);
                        listener.locationSuccess(locationResultEntity);
                    } else {
                        // A null location yields the bare failure text, while otherwise the SDK's
                        // error code and error info are appended after a comma and a colon.
                        String errorMsg = aMapLocation == null ? "定位失败"
                                : "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                        LogUtils.d(errorMsg);
                        listener.locationError(errorMsg);
                    }
                    // Runs after either branch, so the client is released after its one callback
                    // whatever the outcome.
                    mLocationClient.onDestroy();
                }
            });
            //设置定位模式为高精度模式
            mLocationOption.setOnceLocation(true);
            // High-accuracy mode. Address lookup is enabled because the success branch reads the
            // city, province, district and codes, and the cache is disabled so a fresh fix is
            // taken.
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //可选，设置是否返回逆地理地址信息
            mLocationOption.setNeedAddress(true);
            // 可选，设置是否使用缓存定位
            mLocationOption.setLocationCacheEnable(false);
            // The options only take effect once set on the client, which has to happen before
            // startLocation.
            mLocationClient.setLocationOption(mLocationOption);
            //先停止定位，再重新开始定位
            mLocationClient.stopLocation();
            // Calling stopLocation first makes this startLocation begin a new request.
            mLocationClient.startLocation();
        } catch (Exception e) {
            LogUtils.d("定位异常" + e.getMessage());
            // Failures while creating or starting the client reach the listener as the exception's
            // message, which may be null.
            listener.locationError(e.getMessage());
        }
    }

    @Override
    public void getLocation(Context context, LocationListener listener, boolean isForcePrecise) {
        // Delegates to the two-argument overload, so the same one-shot high-accuracy request is
        // made.
        getLocation(context, listener);
    }



    /**
     * 获取商务住宅
     *
     * @param context  上下文
     * @param keyWord  关键字
     * @param Lat      纬度
     * @param lng      经度
     * @param listener 地图回调
     */
    @Override
    public void getPoiData(Context context, String keyWord, double Lat, double lng, PoiDataListener listener) {
        LatLonPoint point = new LatLonPoint(Lat, lng);
        //搜索的关键字，分类，城市
        //第一个参数关键字
        PoiSearch.Query query = new PoiSearch.Query("", "商务住宅", "");
        // Restricts results to the query's city; the keyword and city are empty and only the fixed
        // category string is set.
        query.setCityLimit(true);
        // Only the first page of up to 20 results is requested; no later pages are fetched.
        query.setPageSize(20);
        query.setPageNum(0);
        //创建搜索
        try {
            PoiSearch poiSearch = new PoiSearch(context, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int i) {
                    // 1000 is treated as the success code; any other code is sent to
                    // getPoiDateError with the code appended.
                    if (i == 1000) {
                        if (poiResult != null && poiResult.getQuery() != null) {
                            // If the result belongs to a different query, neither listener method
                            // is called for this search.
                            if (poiResult.getQuery().equals(query)) { // 结果的query与请求的query相同时才回调
                                ArrayList<PoiItem> pois = poiResult.getPois();
                                ArrayList<PoisEntity> poisEntityArrayList = new ArrayList<>();
                                // An empty result list still produces a success callback, with an
                                // empty list.
                                for (PoiItem poiItem : pois) {
                                    PoisEntity poiData = new PoisEntity();
                                    poiData.setName(poiItem.getTitle());
                                    String cityName = poiItem.getCityName();
                                    String adName = poiItem.getAdName();
                                    String snippet = poiItem.getSnippet();
                                    // Parts are joined with no separator, e.g. city "杭州市", area
                                    // "西湖区" and snippet "文三路" give "杭州市西湖区文三路".
                                    String addr = cityName + adName + snippet;
                                    poiData.setAddr(addr);
                                    LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                                    PoisEntity.PointEntity pointEntity = new PoisEntity.PointEntity();
                                    // X holds the longitude and Y the latitude.
                                    pointEntity.setX(latLonPoint.getLongitude());
                                    pointEntity.setY(latLonPoint.getLatitude());
                                    poiData.setPoint(pointEntity);
                                    poisEntityArrayList.add(poiData);
                                }
                                listener.getPoiDataSuccess(poisEntityArrayList);
                            }
                        } else {
                            listener.getPoiDateError("无搜索结果");
                        }
                    } else {
                        listener.getPoiDateError("高德poi搜索返回错误code" + i);
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {

                }
            });
            // Limits the search to a 1000 meter circle around the given point, sorted by distance;
            // the bound has to be set before the search starts.
            poiSearch.setBound(new PoiSearch.SearchBound(point, 1000, true));
            // Returns at once; results are delivered later to onPoiSearched.
            poiSearch.searchPOIAsyn();
        } catch (Exception e) {
            LogUtils.d("异常" + e.getMessage());
            // Exceptions from creating the search are reported with the same prefix as in the log.
            listener.getPoiDateError("异常" + e.getMessage());
        }
    }
    /**
     * 根据关键字获取地址
     *
     * @param context
     * @param key
     * @param city
     */
    @Override
    public void getPoiDataWithKey(Context context, String key, String city, PoiDataListener listener) {
        //搜索的关键字，分类，城市
        PoiSearch.Query query = new PoiSearch.Query(key, "", city);
        // Same paging as getPoiData, but with the caller's keyword and city and without a search
        // bound or city limit.
        query.setPageSize(20);
        query.setPageNum(0);
        //创建搜索
        try {
            PoiSearch poiSearch = new PoiSearch(context, query);
            poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                @Override
                public void onPoiSearched(PoiResult poiResult, int i) {
                    if (i == 1000) {
                        if (poiResult != null && poiResult.getQuery() != null) {
                            // Results for any other query are dropped without a callback, as in
                            // getPoiData.
                            if (poiResult.getQuery().equals(query)) { // 结果的query与请求的query相同时才回调
                                ArrayList<PoiItem> pois = poiResult.getPois();
                                ArrayList<PoisEntity> poisEntityArrayList = new ArrayList<>();
                                for (PoiItem poiItem : pois) {
                                    PoisEntity poiData = new PoisEntity();
                                    poiData.setName(poiItem.getTitle());
                                    String cityName = poiItem.getCityName();
                                    String adName = poiItem.getAdName();
                                    String snippet = poiItem.getSnippet();
                                    // Address and point are built the same way as in getPoiData:
                                    // the parts are concatenated, X is the longitude and Y the
                                    // latitude.
                                    String addr = cityName + adName + snippet;
                                    poiData.setAddr(addr);
                                    LatLonPoint latLonPoint = poiItem.getLatLonPoint();
                                    PoisEntity.PointEntity pointEntity = new PoisEntity.PointEntity();
                                    pointEntity.setX(latLonPoint.getLongitude());
                                    pointEntity.setY(latLonPoint.getLatitude());
                                    poiData.setPoint(pointEntity);
                                    poisEntityArrayList.add(poiData);
                                }
                                listener.getPoiDataSuccess(poisEntityArrayList);
                            }
                        } else {
                            listener.getPoiDateError("无搜索结果");
                        }
                    } else {
                        listener.getPoiDateError("高德poi搜索返回错误code" + i);
                    }
                }

                @Override
                public void onPoiItemSearched(PoiItem poiItem, int i) {

                }
            });
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            LogUtils.d("异常" + e.getMessage());
            // Only AMapException from the constructor is caught here and reported to the listener.
            listener.getPoiDateError("异常" + e.getMessage());
        }
    }

    @Override
    public void initMap(Bundle savedInstanceState, Context context, FrameLayout mapContainer, MapStateChangeListener mapStateChangeListener) {
        initMapsSdk();
        // Each call creates a new map view that fills the container; the fields then point to this
        // latest view.
        mapView = new MapView(context);
        mapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // onCreate with the saved state must come before getMap and before any later lifecycle
        // forwarding.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // Animates to zoom level 15 and turns off most built-in controls, along with rotate
        // gestures.
        aMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setScaleControlsEnabled(false);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.setMyLocationEnabled(false);
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // Only the end of a camera move is handled; the per-frame change callback is empty.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                LogUtils.d("onCameraChangeFinish" + cameraPosition.toString());
                // Each time the camera settles, the latitude and longitude of the map center are
                // passed to getData.
                mapStateChangeListener.getData(cameraPosition.target.latitude, cameraPosition.target.longitude);
            }
        });
        // Called as soon as setup returns, not from a map-loaded event from the SDK.
        mapStateChangeListener.mapLoadFinish();
    }

    @Override
    public void initSdk(Context context, String apiKey, boolean useGoogleMap) {
        // Saved for initMapsSdk, which runs lazily from getLocation and initMap.
        this.context = context;
        this.apiKey = apiKey;
        // Records privacy notice shown and agreed for the map, location and search SDKs; this must
        // happen before any client or search is created in this class.
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);
        AMapLocationClient.updatePrivacyShow(context, true, true);
        AMapLocationClient.updatePrivacyAgree(context, true);
        ServiceSettings.updatePrivacyShow(context, true, true);
        ServiceSettings.updatePrivacyAgree(context, true);
    }

    @Override
    public List<Double> locationDataConvertBaiDuCoordinate(Double latitude, Double longitude) {
        // Returns a two-element list of latitude then longitude; a null argument throws when it is
        // unboxed.
        double[] doubles = CoordinateUtils.convertToBaiduCoordinate(latitude.doubleValue(), longitude.doubleValue());
        ArrayList<Double> dataList = new ArrayList<>();
        dataList.add(doubles[0]);
        dataList.add(doubles[1]);
        return dataList;
    }

    @Override
    public void move2MyLocation(double latitude, double longitude) {
        // Does nothing before initMap; otherwise the camera moves to the point without changing
        // zoom.
        if (aMap != null) {
            LatLng latLng = new LatLng(latitude, longitude);
            aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));//地图平移至定位点
        }

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        if (mapView != null) {
            // Forwards the host's lifecycle to the map view once it exists; onStart has nothing to
            // forward.
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }

    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void zoomInMapView() {
        // Zooms in one level with a 500 ms animation and no completion callback; aMap must already
        // be set by initMap.
        aMap.animateCamera(CameraUpdateFactory.zoomIn(), 500, null);
    }

    @Override
    public void zoomOutMapView() {
        // Zooms out one level over 500 ms; this also requires initMap to have run.
        aMap.animateCamera(CameraUpdateFactory.zoomOut(), 500, null);
    }
}
