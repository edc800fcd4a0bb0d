/*
 * Acts as the host app for a map plug-in: builds an Activity with a FrameLayout content view,
 * grants location permission, simulates a GPS fix, and feeds one address through a static Geocoder
 * shadow. It then calls each IMapServiceProvider method in turn: SDK init, location, two POI
 * searches, map init, the lifecycle calls, marker, camera and zoom, and two coordinate
 * conversions. Asynchronous callbacks are posted to the main looper, so idle() follows each such
 * call to make its printed output appear before the next call. After init, the provider is cast to
 * AMapServiceProvider to read its mapView and aMap fields.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import app.map.AMapServiceProvider;

import com.qianfanyun.base.entity.LocationResultEntity;
import com.qianfanyun.base.entity.PoisEntity;
import com.qianfanyun.base.map.IMapServiceProvider;
import com.qianfanyun.base.map.LocationListener;
import com.qianfanyun.base.map.MapStateChangeListener;
import com.qianfanyun.base.map.PoiDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The start: does the host app's part for the map plug-in and prints what each call gives back.
 * Run: mvn -B -ntp -q test -Dtest=MapExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapExample.DeviceGeocoder.class)
public class MapExample {

    /** The device's geocoder, fed with one address (Robolectric's own geocoder shadow is per instance). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the shadow instance Robolectric creates for any Geocoder reads the list the
         * test assigns. It stays empty until assigned.
         */
        static List<Address> addresses = Collections.emptyList();

        /**
         * Always reports a geocoder as present.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    @Test
    public void run() {
        // The host's screen: a plain Activity with a FrameLayout for the map.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container is the Activity's content view. initMap later receives it, and
        // mapLoadFinish prints its child count.
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        // The device: location permission, a GNSS fix and the address the geocoder knows for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A GPS fix stamped with the current time is pushed through the shadow LocationManager as
        // if it came from the device.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9900);
        fix.setLongitude(116.4800);
        fix.setTime(System.currentTimeMillis());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "北京市朝阳区阜通东大街6号");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("朝阳区");
        // City and area codes travel in the address extras under "citycode" and "adcode". They are
        // printed later via getCityCode and getAdCode.
        Bundle codes = new Bundle();
        codes.putString("citycode", "010");
        codes.putString("adcode", "110105");
        address.setExtras(codes);
        // The address is set before getLocation, so the geocoder shadow already returns it.
        DeviceGeocoder.addresses = Collections.singletonList(address);

        IMapServiceProvider provider = new AMapServiceProvider();
        provider.initSdk(activity, "YOUR_MAP_KEY", false);
        System.out.println("initSdk: done");

        provider.getLocation(activity, new LocationListener() {
            @Override
            public void locationSuccess(LocationResultEntity e) {
                System.out.println("getLocation: " + e.getLatitude() + "," + e.getLongitude() + " " + e.getProvince()
                        + " " + e.getCity() + " " + e.getDistrict() + " " + e.getAddress()
                        + " citycode=" + e.getCityCode() + " adcode=" + e.getAdCode());
            }

            @Override
            public void locationError(String message) {
                System.out.println("getLocation error: " + message);
            }
        });
        // Runs every task due on the main looper, so the location callback prints before the POI
        // calls start.
        idle();

        // The first search uses an empty keyword with coordinates; the second uses a keyword and a
        // city. Each is drained before the next call.
        provider.getPoiData(activity, "", 39.9900, 116.4800, printer("getPoiData"));
        idle();
        provider.getPoiDataWithKey(activity, "咖啡", "上海市", printer("getPoiDataWithKey 咖啡 in 上海市"));
        idle();

        // null is passed as the first argument. The listener prints each centre reported and the
        // container's child count once loading finishes.
        provider.initMap(null, activity, container, new MapStateChangeListener() {
            @Override
            public void getData(double lat, double lng) {
                System.out.println("  map centre: " + lat + "," + lng);
            }

            @Override
            public void mapLoadFinish() {
                System.out.println("initMap: loaded, views in container: " + container.getChildCount());
            }
        });
        idle();
        // The cast exposes the provider's mapView and aMap fields, which the prints below inspect
        // after each lifecycle or camera call.
        AMapServiceProvider map = (AMapServiceProvider) provider;
        provider.onResume();
        System.out.println("onResume: map view resumed " + map.mapView.isResumed());
        // The marker uses a platform drawable id as its icon. The print reads the position of the
        // first marker in the map's list.
        provider.addMarkersToMap(39.9905, 116.4800, android.R.drawable.ic_menu_mylocation);
        System.out.println("addMarkersToMap: marker at " + map.aMap.getMarkers().get(0).getPosition());
        provider.move2MyLocation(39.9900, 116.4800);
        idle();
        System.out.println("move2MyLocation: camera " + map.aMap.getCameraPosition());
        // Zoom in and zoom out are each drained before the camera zoom is read, so each print
        // shows the level after that step.
        provider.zoomInMapView();
        idle();
        System.out.println("zoomInMapView: zoom " + map.aMap.getCameraPosition().zoom);
        provider.zoomOutMapView();
        idle();
        System.out.println("zoomOutMapView: zoom " + map.aMap.getCameraPosition().zoom);
        provider.onPause();
        System.out.println("onPause: map view resumed " + map.mapView.isResumed());
        // After onDestroy, getMap() == null is printed to show whether the map was released.
        provider.onDestroy();
        System.out.println("onDestroy: map released " + (map.mapView.getMap() == null));

        System.out.println("locationDataConvertBaiDuCoordinate: "
                + provider.locationDataConvertBaiDuCoordinate(39.9900, 116.4800));
        LocationResultEntity entity = new LocationResultEntity();
        entity.setLatitude(39.9900);
        entity.setLongitude(116.4800);
        // The result is read back from the same entity, so the print shows its latitude and
        // longitude after convertLocationData runs.
        provider.convertLocationData(entity);
        System.out.println("convertLocationData: " + entity.getLatitude() + "," + entity.getLongitude());
    }

    /**
     * Builds a POI listener whose output is prefixed with the call label. Each point is printed as
     * Y then X, in the same lat,lng order as the other prints.
     */
    private static PoiDataListener printer(String call) {
        return new PoiDataListener() {
            @Override
            public void getPoiDataSuccess(ArrayList<PoisEntity> pois) {
                System.out.println(call + ": " + pois.size() + " POIs");
                for (PoisEntity p : pois) {
                    System.out.println("  " + p.getName() + " | " + p.getAddr() + " | "
                            + p.getPoint().getY() + "," + p.getPoint().getX());
                }
            }

            @Override
            public void getPoiDateError(String message) {
                System.out.println(call + " error: " + message);
            }
        };
    }

    /**
     * Runs all tasks currently due on the main looper without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
