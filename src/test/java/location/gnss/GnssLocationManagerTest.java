/*
 * Tests GNSS through the GnssSdk harness. The main request and soft RTK in the drive scene share
 * one system GPS request. A road match restarts GNSS only after 5 s without a fix and not again
 * within 5 s of that restart. Toggling the GPS provider removes and re-requests updates, and
 * removing updates clears both listeners. A second test serves a model and feeds satellite status
 * so the indoor/outdoor result tags fixes with scene 2 or 0. Counts and records are read from
 * StatsReporter.
 */
package location.gnss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.location.support.nl.NetworkLocatorParam;
import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.device.AppContext;
import app.iod.LocationManagerTest;
import app.stats.StatsReporter;
import modelserver.ModelServer;

/** GNSS through the start-up's one GnssLocationManager, from init and the host's calls. */
@RunWith(RobolectricTestRunner.class)
public class GnssLocationManagerTest {
    final GnssSdk run = new GnssSdk();
    /**
     * The shadowed system location manager the assertions inspect for GPS requests.
     */
    final LocationManager locationManager = run.locationManager;

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    static String iod() {
        return NetworkLocatorParam.getInstance().params.get("iod");
    }

    void switchGps(boolean on) throws InterruptedException {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        run.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Idles past the delay before the provider-state event acts, then syncs the work thread.
        run.later(Duration.ofSeconds(1)); // the state event's delay
    }

    private static int count(int id) {
        // Ids that were never reported read as 0.
        return StatsReporter.counts.getOrDefault(id, 0);
    }

    @Test
    public void mainUpdatesAndSoftRtkMakeOneSystemRequestThatRestartsWithoutFixesAndWhenGpsComesBack()
            throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the device has been up a while
        run.start(new JSONObject().put("gllt", 5000).put("gnssReset", true));
        run.sdk.setLocationScene(5); // a drive scene, where soft RTK runs too
        run.sync();
        // Two listeners, main updates and soft RTK, still make only one GPS request to the system.
        assertEquals(2, AppContext.gnssLocationManager.getListenerCount());
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // a road match just after the request, before any fix, does not restart GNSS
        int restarts = count(100769);
        run.sdk.updateLocationMatch(new LocationMatch());
        run.sync();
        assertEquals(restarts, count(100769));
        // This first fix gives the restart rule a last-fix time to measure from.
        run.gnss(39.9, 5);

        // a road match 5 s after the last fix restarts GNSS, the next one only 5 s after that
        // restart; a fix soon after is counted
        int fixesAfterRestart = count(100770);
        run.sdk.updateLocationMatch(new LocationMatch());
        run.sync();
        assertEquals(restarts, count(100769));
        run.later(Duration.ofSeconds(5));
        run.sdk.updateLocationMatch(new LocationMatch());
        run.sync();
        // 5 s after the last fix the next match restarts GNSS. The match right after that does
        // not, since the 5 s count now runs from the restart.
        assertEquals(restarts + 1, count(100769));
        run.sdk.updateLocationMatch(new LocationMatch());
        run.sync();
        assertEquals(restarts + 1, count(100769));
        run.gnss(39.91, 5);
        // The first fix after the restart raises count(100770) by one.
        assertEquals(fixesAfterRestart + 1, count(100770));

        int records = StatsReporter.records.get(110143).size();
        switchGps(false);
        switchGps(true);
        // removed and requested again
        List<byte[]> restart = StatsReporter.records.get(110143).subList(records, records + 2);
        assertTrue(new String(restart.get(0)).startsWith("system gps remove:1000"));
        assertTrue(new String(restart.get(1)).startsWith("system gps request:1000"));

        run.sdk.removeLocationUpdates();
        run.sync();
        assertEquals(0, AppContext.gnssLocationManager.getListenerCount());
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void iodDiscern2TagsOpenSkyAndABuildingFromTheSatellites() throws Exception {
        LocationManagerTest.addAppAssets(run.app);
        ModelServer server = new ModelServer();
        try {
            run.start(new JSONObject().put("model_url", server.url()).put("inout", new JSONObject().put("iod", true)));
            run.later(Duration.ofSeconds(2));
            // The first fix starts the satellite listener, so satellite status sent before it
            // would not be seen.
            run.gnss(39.9, 30); // starts the satellite listener
            run.satellites(10, 40);
            run.later(Duration.ofSeconds(2));
            // Ten satellites at 40 dB-Hz, all used in the fix, give scene 2 on the next fix after
            // a 2 s wait.
            assertEquals(2, run.gnss(39.901, 30).getOptAttr("scence"));
            assertTrue(iod().startsWith("2,"));
            run.satellites(5, 15);
            run.later(Duration.ofSeconds(2));
            // Five satellites at 15 dB-Hz, none used, give scene 0, which the attribute reports as
            // -1.
            assertEquals(-1, run.gnss(39.902, 30).getOptAttr("scence")); // 0, shown as -1
            assertTrue(iod().startsWith("0,"));
        } finally {
            server.stop();
        }
    }
}
