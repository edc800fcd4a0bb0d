/*
 * Checks that a fix jumping far away and straight back is counted by the jump detector. Three
 * fixes go in, and the test reads the counts left in StatsReporter for each transition, for the
 * confirmed jump and for the long legs.
 */
package app.iod;

import static org.junit.Assert.assertEquals;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stats.StatsReporter;

@RunWith(RobolectricTestRunner.class)
public class JumpDetectorTest {
    /**
     * Sets the given latitude on a fixed longitude and gives the fix a UTC time in milliseconds
     * from the given seconds.
     */
    static AmapLocation fix(AmapLocation location, double lat, long seconds) {
        location.setLatitude(lat);
        location.setLongitude(116.4);
        location.setLocationUtcTime(seconds * 1000);
        return location;
    }

    @Test
    public void jumpOutAndBackIsCountedAndConfirmed() {
        // The counts are shared static state, so they are cleared first to keep other tests'
        // counts out of the totals.
        StatsReporter.counts.clear();
        AmapLocationNetwork far = new AmapLocationNetwork();
        far.setProvider("network");
        far.setCacheType("new");
        JumpDetector detector = JumpDetector.getInstance();
        detector.addLocation(fix(new AmapLocation("gps", 0, 0), 39.90, 0));
        detector.addLocation(fix(far, 39.96, 10)); // about 6.7 km in 10 s
        // The return leg, from 39.96 to 39.9001, is also about 0.06 degrees of latitude, so the
        // outward and return legs are each near 6.7 km.
        detector.addLocation(fix(new AmapLocation("gps", 0, 0), 39.9001, 20));

        assertEquals(1, (int) StatsReporter.counts.get(100144)); // gps -> new network
        assertEquals(1, (int) StatsReporter.counts.get(100124)); // new network -> gps
        assertEquals(1, (int) StatsReporter.counts.get(100200)); // confirmed jump of a new network fix
        assertEquals(2, (int) StatsReporter.counts.get(100700)); // both legs over 5 km
    }
}
