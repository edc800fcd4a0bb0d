/*
 * Checks GeoMath.calculateBTAngle, the angle at the middle point b between the other two, and
 * DistanceUtil.distanceMeters against known degree lengths.
 */
package app.iod;

import static org.junit.Assert.assertEquals;

import com.amap.location.support.bean.location.AmapLocation;

import org.junit.Test;

public class GeoMathTest {
    static AmapLocation at(double lat, double lon) {
        AmapLocation location = new AmapLocation("gps", 0, 0);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void angleAtMiddlePointAndFlatDistance() {
        AmapLocation b = at(30, 120);
        // A point 0.01° east and one 0.01° north of b meet at 90°; points west and east of b lie
        // on a line, giving 180°.
        assertEquals(90, GeoMath.calculateBTAngle(at(30, 120.01), b, at(30.01, 120)), 0.1);
        assertEquals(180, GeoMath.calculateBTAngle(at(30, 119.99), b, at(30, 120.01)), 0.1);
        // one degree of latitude on the equator's radius, and of longitude at 60 degrees, is half
        assertEquals(111319.5, DistanceUtil.distanceMeters(0, 0, 0, 1), 1);
        // cos 60° is 0.5, so a degree of longitude there is half a degree of latitude, within 100
        // m.
        assertEquals(DistanceUtil.distanceMeters(0, 60, 0, 61) / 2, DistanceUtil.distanceMeters(0, 60, 1, 60), 100);
    }
}
