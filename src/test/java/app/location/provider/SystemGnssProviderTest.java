/*
 * Tests SystemGnssProvider against Robolectric's LocationManager shadow. Simulated fixes, provider
 * switches, GNSS status, NMEA, measurements and navigation messages are checked as they reach the
 * provider's callback interfaces in converted form. Every callback appends to one shared events
 * list, so a test can check both the content and the order of what was delivered. The main looper
 * serves as the worker looper, and the test idles it to flush deliveries.
 */
package app.location.provider;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapGnssNavigation;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device.AppContext;
import app.location.api.LocationCallback;
import app.location.api.MeasurementsCallback;
import app.location.api.NavigationCallback;
import app.location.api.StatusCallback;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class SystemGnssProviderTest {
    private LocationManager locationManager;
    /**
     * Filled by every callback in arrival order and cleared by the test when it needs a fresh
     * start.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
    }

    private LocationCallback fixes(String name) {
        return new LocationCallback() {
            // A one-second interval with zero minimum distance, so each simulated fix qualifies.
            @Override public long getMinTimeMs() { return 1000; }
            @Override public double getMinDistance() { return 0; }
            // Adds the name and then the location, so a location always sits right after the tag
            // of the callback that received it.
            @Override public void onLocation(AmapLocation location) { events.add(name); events.add(location); }
            @Override public void onProviderDisabled(String provider) { events.add(name + " off " + provider); }
            @Override public void onProviderEnabled(String provider) { events.add(name + " on " + provider); }
            @Override public void onStatusChanged(String provider, int status) { }
        };
    }

    @Test
    public void gpsAndPassiveFixesBecomeAmapLocations() {
        SystemGnssProvider provider = new SystemGnssProvider();
        assertTrue(provider.requestGpsUpdates(fixes("gps"), null));
        assertTrue(provider.requestPassiveUpdates(fixes("passive"), null));
        assertTrue(provider.isGpsRequesting());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(6f);
        fix.setSpeed(3f);
        fix.setTime(1700000000000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        // The "satellites" extra is expected to become the satelliteCount attribute, narrowed to a
        // byte.
        extras.putInt("satellites", 11);
        fix.setExtras(extras);
        shadowOf(locationManager).simulateLocation(fix);
        // The network fix adds nothing: four events means two name-and-location pairs in total.
        shadowOf(locationManager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, events.size());
        // indexOf finds the "gps" tag, and the entry right after it is the location that callback
        // received.
        AmapLocation location = (AmapLocation) events.get(events.indexOf("gps") + 1);
        assertEquals(39.9, location.getLatitude(), 1e-9);
        assertEquals(116.4, location.getLongitude(), 1e-9);
        assertEquals(6f, location.getAccuracy(), 0f);
        assertEquals(1700000000000L, location.getLocationUtcTime());
        assertEquals((byte) 11, location.getOptAttr("satelliteCount"));
        // The extras key list holds the single "satellites" key in the provider's own format.
        assertEquals("oe_satellites#", location.getOptAttr("extrasKeys"));
        assertTrue(events.contains("passive"));

        events.clear();
        // Disabling the GPS provider reaches the registered callback as onProviderDisabled, which
        // records "gps off gps".
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("gps off gps"));
        assertFalse(provider.isGpsProviderEnabled());
        // Removal is called with a newly built callback, not the one that was registered, and it
        // still returns true.
        assertTrue(provider.removeGpsUpdates(fixes("gps")));
        assertFalse(provider.isGpsRequesting());
    }

    @Test
    public void satelliteStatusAndNmea() {
        SystemGnssProvider provider = new SystemGnssProvider();
        assertTrue(provider.registerStatusCallback(new StatusCallback() {
            @Override public void onStarted() { events.add("started"); }
            @Override public void onStopped() { events.add("stopped"); }
            @Override public void onFirstFix(int ttffMs) { events.add(ttffMs); }
            @Override public void onSatelliteChanged(int used, float meanCn0, List<AmapSatellite> satellites) {
                events.add(used + "/" + meanCn0 + "/" + satellites.size());
            }
        }, null));
        // The NMEA timestamp and sentence are joined, so 55 and "$GPGGA,1" are recorded as
        // "55$GPGGA,1".
        assertTrue(provider.addNmeaListener((timestamp, nmea) -> events.add(timestamp + nmea), null));

        shadowOf(locationManager).simulateGnssStatusStarted();
        shadowOf(locationManager).simulateGnssStatusFirstFix(1200);
        // Only svid 3 has its used-in-fix flag set, so used is 1; the C/N0 values 30, 40 and 0
        // give (30 + 40) / 2 = 35.0.
        shadowOf(locationManager).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 30f, 40f, 90f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 40f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 0f, 40f, 90f, true, true, false, false, 0f, false, 0f)
                .build());
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,1", 55L);
        shadowOf(locationManager).simulateGnssStatusStopped();
        shadowOf(Looper.getMainLooper()).idle();
        // One used in fix; the mean C/N0 leaves out the satellite with none.
        assertEquals(List.of("started", 1200, "1/35.0/3", "55$GPGGA,1", "stopped"), events);
    }

    @Test
    public void measurementsNavigationAndRestart() {
        SystemGnssProvider provider = new SystemGnssProvider();
        MeasurementsCallback measurements = new MeasurementsCallback() {
            @Override public void onMeasurements(List<AmapGnssMeasurement> list, AmapGnssClock clock) {
                // Records only the first measurement's svid and C/N0 and the clock's full bias,
                // enough to prove each value was copied.
                events.add(list.get(0).svid + "/" + list.get(0).cn0DbHz + "/" + clock.fullBiasNanos);
            }
            @Override public void onStatusChanged(int status) { events.add("status " + status); }
        };
        assertTrue(provider.registerMeasurementsCallback(measurements, null));
        GnssClock clock = new GnssClock();
        clock.setFullBiasNanos(-1234L);
        GnssMeasurement measurement = new GnssMeasurement();
        measurement.setSvid(12);
        measurement.setCn0DbHz(33.5);
        shadowOf(locationManager).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(clock).setMeasurements(Collections.singletonList(measurement)).build());
        // A measurement status of 1 is passed on to onStatusChanged unchanged.
        shadowOf(locationManager).simulateGnssMeasurementsStatus(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("12/33.5/-1234", "status 1"), events);

        // Restart re-requests GPS and measurements that were active.
        assertTrue(provider.requestGpsUpdates(fixes("gps"), null));
        provider.restartUpdates();
        assertTrue(provider.isGpsRequesting());
        // measurementsActive is still true after the restart because the measurements callback
        // registered earlier was not removed.
        assertTrue(provider.measurementsActive);
        // Exactly one GPS listener remains after the restart, so re-requesting did not add a
        // second registration.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // Navigation messages are copied as they come.
        List<AmapGnssNavigation> navigation = new ArrayList<>();
        provider.registerNavigationCallback(new NavigationCallback() {
            @Override public void onNavigation(AmapGnssNavigation message) { navigation.add(message); }
            @Override public void onStatusChanged(int status) { }
        }, null);
        GnssNavigationMessage message = new GnssNavigationMessage();
        message.setSvid(21);
        message.setData(new byte[] {1, 2});
        // Calls the provider's own navigation callback field directly, in place of a simulated
        // platform event.
        provider.navMessageCallback.onGnssNavigationMessageReceived(message);
        assertEquals(21, navigation.get(0).svid);
    }
}
