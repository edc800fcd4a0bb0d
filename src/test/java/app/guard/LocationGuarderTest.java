package app.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.tracker.FixTracker;
import location.gnss.GnssSdk;

/** The guard as GNSS requests run it, from init and the host's calls. */
@RunWith(RobolectricTestRunner.class)
public class LocationGuarderTest {
    final GnssSdk run = new GnssSdk();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    static GuardStatus status() {
        return LocationGuarder.getInstance().currentStatus;
    }

    /** The next status after the one there is now. */
    GuardStatus next() throws InterruptedException {
        long before = status() == null ? -1 : status().time;
        run.await("a new status", Duration.ofMillis(100), () -> status() != null && status().time > before);
        return status();
    }

    @Test
    public void statusEveryFiveSecondsWithSatelliteQualityAlsoAfterARemoveAndANewRequest() throws Exception {
        run.start(new JSONObject());
        run.satellites(6, 40);
        next();
        run.later(Duration.ofSeconds(2));
        run.gnss(39.9, 5);
        // a 5 m GNSS fix with used satellites; with location permission and GNSS on (auth 1+2+8),
        // location on, network up and the screen on (dev 1+2+32)
        assertEquals("201-1-5-11-35", next().key());
        // then no fix for 8 s: no GNSS-switch error
        assertEquals("-1-0-5-11-35", next().key());
        GuardStatus copy = GuardStatus.fromJson(status().toJson());
        assertEquals(status().key(), copy.key());
        assertEquals(status().time, copy.time);

        run.sdk.removeLocationUpdates();
        run.sync();
        run.request();
        run.satellites(6, 15);
        assertEquals(GuardStatus.SATELLITE_WEAK, next().satellite);
    }

    @Test
    public void trackerIsReadyWithTheRoadLinkAndRecentGnssFixes() throws Exception {
        run.start(new JSONObject());
        run.sdk.updateLocationMatch(null); // no road link
        run.gnss(39.9, 5);
        assertFalse(LocationGuarder.getInstance().isTrackerReady());
        run.sdk.updateLocationMatch(new LocationMatch());
        run.gnss(39.901, 5);
        assertTrue(LocationGuarder.getInstance().isTrackerReady());
        run.later(Duration.ofMillis(FixTracker.MAX_AGE_MS));
        assertFalse(LocationGuarder.getInstance().isTrackerReady());
    }
}
