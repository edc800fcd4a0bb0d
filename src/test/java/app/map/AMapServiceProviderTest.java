/*
 * Robolectric tests for the map provider. Before each test an activity is started with
 * fine-location permission and an initialised provider; the test then drives one provider call and
 * checks what reaches its listeners. Location and geocoding input is fed through the shadowed
 * LocationManager and the FedGeocoder shadow. Asynchronous answers are delivered by idling the
 * main looper. The shared results list collects success payloads and error strings in arrival
 * order, so each test can count them and cast them back. The last two tests check the embedded map
 * view's camera, markers and lifecycle, and the GCJ-02 to BD-09 conversion.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import com.qianfanyun.base.entity.LocationResultEntity;
import com.qianfanyun.base.entity.PoisEntity;
import com.qianfanyun.base.map.LocationListener;
import com.qianfanyun.base.map.MapStateChangeListener;
import com.qianfanyun.base.map.PoiDataListener;

import org.junit.Before;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AMapServiceProviderTest.FedGeocoder.class)
public class AMapServiceProviderTest {

    /** The device's geocoder with one fed address (Robolectric's own shadow is per instance). */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, so Geocoder instances that the provider creates itself see whatever a test set
         * here. It starts empty, and the location test replaces it with one address.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            // Reports the geocoder as available, whatever the emulated device has.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and the limit, so every lookup returns the same fed list.
            return addresses;
        }
    }

    /**
     * One sink shared by both listeners. Success payloads and error messages are added in the
     * order they arrive, so a test tells them apart by casting.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;
    private AMapServiceProvider provider;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fine location is granted before the provider is built, so every test's location requests
        // start with the permission held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider = new AMapServiceProvider();
        provider.initSdk(activity, "KEY", false);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void locationSuccess(LocationResultEntity entity) {
            results.add(entity);
        }

        @Override
        public void locationError(String message) {
            results.add(message);
        }
    };

    private final PoiDataListener poiListener = new PoiDataListener() {
        @Override
        public void getPoiDataSuccess(ArrayList<PoisEntity> pois) {
            results.add(pois);
        }

        @Override
        public void getPoiDateError(String message) {
            results.add(message);
        }
    };

    /**
     * Runs the main-looper tasks that are due; this is where the provider's asynchronous answers
     * are delivered in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLocationReportsFedFixWithAddressOnce() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.99);
        fix.setLongitude(116.48);
        fix.setTime(1000);
        // Feeds the fix through the shadowed LocationManager before any request is made.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "阜通东大街6号");
        address.setAdminArea("北京市");
        address.setLocality("北京市");
        address.setSubLocality("朝阳区");
        // City and area codes travel in the Address extras under the keys citycode and adcode,
        // where the entity's two codes are expected to come from.
        Bundle codes = new Bundle();
        codes.putString("citycode", "010");
        codes.putString("adcode", "110105");
        address.setExtras(codes);
        FedGeocoder.addresses = Collections.singletonList(address);

        provider.getLocation(activity, locationListener);
        // One request uses the plain overload and one uses the extra true flag. Each should give
        // exactly one success, hence two results in all.
        provider.getLocation(activity, locationListener, true);
        idle();
        idle();

        assertEquals(2, results.size());
        for (Object result : results) {
            LocationResultEntity e = (LocationResultEntity) result;
            assertEquals(39.99, e.getLatitude(), 0);
            assertEquals(116.48, e.getLongitude(), 0);
            assertEquals("阜通东大街6号 北京市 北京市 朝阳区 010 110105", e.getAddress() + " " + e.getProvince()
                    + " " + e.getCity() + " " + e.getDistrict() + " " + e.getCityCode() + " " + e.getAdCode());
        }
    }

    @Test
    public void getLocationWithoutFixReportsError() {
        // No fix was simulated, so the request ends in one error message that carries the fixed
        // failure prefix and code 1.
        provider.getLocation(activity, locationListener);
        idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().startsWith("定位失败,1: "));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getPoiDataGivesNearestTwentyBusinessResidentialWithinOneKm() {
        provider.getPoiData(activity, "ignored", 39.99, 116.48, poiListener);
        // Nothing arrives synchronously; the POI list is only delivered once the looper is idled.
        assertTrue(results.isEmpty());
        idle();

        List<PoisEntity> pois = (List<PoisEntity>) results.get(0);
        assertEquals(20, pois.size());
        PoisEntity first = pois.get(0);
        assertEquals("丽景花园", first.getName());
        assertEquals("北京市朝阳区阜通东大街3号", first.getAddr());
        // A point keeps longitude as x and latitude as y. Here x is 116.48 as searched and y is
        // 39.990539.
        assertEquals(116.48, first.getPoint().getX(), 0);
        assertEquals(39.990539, first.getPoint().getY(), 0);
        assertEquals("晨光写字楼", pois.get(19).getName());
    }

    @Test
    public void getPoiDataSearchErrorReachesListener() {
        // Latitude 100 is outside the ±90 range, so the search fails and the listener gets a
        // message ending in the search's code 1001. The keyword is empty.
        provider.getPoiData(activity, "", 100, 116.48, poiListener);
        idle();
        assertEquals(1, results.size());
        assertTrue(results.get(0).toString().endsWith("poi搜索返回错误code1001"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getPoiDataWithKeyFindsKeywordInCity() {
        // A keyword search scoped by city name, with no coordinates; two POIs are expected.
        provider.getPoiDataWithKey(activity, "咖啡", "上海市", poiListener);
        idle();
        List<PoisEntity> pois = (List<PoisEntity>) results.get(0);
        assertEquals(2, pois.size());
        assertEquals("外滩咖啡", pois.get(0).getName());
        assertEquals("上海市浦东新区世纪大道88号", pois.get(1).getAddr());
    }

    @Test
    public void initMapEmbedsMapAndReportsCameraMoves() {
        FrameLayout container = new FrameLayout(activity);
        List<String> events = new ArrayList<>();
        provider.initMap(null, activity, container, new MapStateChangeListener() {
            @Override
            public void getData(double lat, double lng) {
                events.add(lat + "," + lng);
            }

            @Override
            public void mapLoadFinish() {
                events.add("loaded");
            }
        });
        // initMap adds the map view as the container's first child and reports the load
        // synchronously, before any idle.
        assertSame(provider.mapView, container.getChildAt(0));
        assertEquals(Collections.singletonList("loaded"), events);

        // The new centre is reported through getData once the looper runs, and the zoom is set to
        // 15. One zoom in gives 16 and two zoom outs give 14, so each step is one level.
        provider.move2MyLocation(39.99, 116.48);
        idle();
        assertEquals("39.99,116.48", events.get(events.size() - 1));
        assertEquals(15, provider.aMap.getCameraPosition().zoom, 0);
        provider.zoomInMapView();
        assertEquals(16, provider.aMap.getCameraPosition().zoom, 0);
        provider.zoomOutMapView();
        provider.zoomOutMapView();
        assertEquals(14, provider.aMap.getCameraPosition().zoom, 0);

        // The marker is the map's first, placed at the given latitude and longitude with a
        // platform drawable as its icon.
        provider.addMarkersToMap(39.98, 116.47, android.R.drawable.ic_menu_mylocation);
        assertEquals(39.98, provider.aMap.getMarkers().get(0).getPosition().latitude, 0);
        assertEquals(116.47, provider.aMap.getMarkers().get(0).getPosition().longitude, 0);

        // Lifecycle calls pass on to the map view. Resume and pause toggle its resumed state, and
        // destroy leaves it without a map.
        provider.onResume();
        assertTrue(provider.mapView.isResumed());
        provider.onPause();
        assertFalse(provider.mapView.isResumed());
        provider.onDestroy();
        assertNull(provider.mapView.getMap());
    }

    @Test
    public void convertsGcjToBd09() {
        // A known pair: GCJ-02 (39.908656, 116.397627) is BD-09 (39.915, 116.404).
        List<Double> converted = provider.locationDataConvertBaiDuCoordinate(39.908656, 116.397627);
        // The list holds latitude then longitude. A tolerance of 1e-5 degrees is about a metre.
        assertEquals(39.915, converted.get(0), 1e-5);
        assertEquals(116.404, converted.get(1), 1e-5);

        LocationResultEntity entity = new LocationResultEntity();
        entity.setLatitude(39.908656);
        entity.setLongitude(116.397627);
        // convertLocationData rewrites the entity's own coordinates rather than returning new
        // ones, giving the same pair as the list form.
        provider.convertLocationData(entity);
        assertEquals(39.915, entity.getLatitude(), 1e-5);
        assertEquals(116.404, entity.getLongitude(), 1e-5);
    }
}
