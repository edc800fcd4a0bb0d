/*
 * Tests CoordTransform against the plain CoordinateOffset conversion: the forward transform, its
 * reflection back toward WGS-84, refusal of points outside the transformed area or the valid
 * range, and GPS week time. Results come back through one-element arrays used as out parameters.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import geo.offset.CoordinateOffset;
import org.junit.Test;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public class CoordTransformTest {
  @Test
  public void transformsInsideTheAreaAndRefusesOutside() {
    double[] lat = new double[1];
    double[] lon = new double[1];
    assertTrue(CoordTransform.isTransformValid(39.907333, 116.391305, lat, lon));
    // The same offset as the plain conversion, give or take its few metres of noise.
    double[] gcj = CoordinateOffset.transformOffset(116.391305, 39.907333);
    // CoordinateOffset takes and returns longitude before latitude, while CoordTransform takes
    // latitude first, hence the crossed indices. A tolerance of 5e-5 degrees is roughly five
    // metres.
    assertEquals(gcj[0], lon[0], 5e-5);
    assertEquals(gcj[1], lat[0], 5e-5);
    // Reflecting the converted point comes back near the WGS-84 input.
    assertTrue(CoordTransform.reflectCoordinate(gcj[1], gcj[0], lat, lon));
    assertEquals(116.391305, lon[0], 5e-5);
    assertEquals(39.907333, lat[0], 5e-5);
    // Paris lies outside the area and latitude 95 is beyond ±90, so both are refused.
    assertFalse(CoordTransform.isTransformValid(48.8566, 2.3522, lat, lon));
    assertFalse(CoordTransform.reflectCoordinate(48.8566, 2.3522, lat, lon));
    assertFalse(CoordTransform.isTransformValid(95.0, 116.0, lat, lon));
  }

  @Test
  public void gpsTimeCountsTheDaysOfTodaysDateSinceTheGpsEpoch() {
    int[] week = new int[1];
    int[] weekMillis = new int[1];
    // Days since the GPS epoch split into whole weeks and a day within the week. For example,
    // 16000 days gives week 2285 and day 5.
    long days = ChronoUnit.DAYS.between(LocalDate.of(1980, 1, 6), LocalDate.now());
    new CoordTransform.Transformer().getGpsTime(week, weekMillis);
    assertEquals(days / 7, week[0]);
    // Dividing the milliseconds into the week by 86400000 gives the day index, which must match
    // the remainder of days divided by 7.
    assertEquals(days % 7, weekMillis[0] / 86400000);
  }
}
