/*
 * Unit tests for the location beans: validity checks on AmapLocation and AmapLocationNetwork,
 * typed reads of optional attributes, the copy constructor, distanceTo, and the availability flags
 * of AmapGnssClock.
 */
package com.amap.location.support.bean.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amap.location.support.bean.gnss.AmapGnssClock;

import org.junit.Test;

public class AmapLocationTest {

    /**
     * Builds a gps location with only its coordinates set, for the checks below.
     */
    private static AmapLocation at(double lat, double lng) {
        AmapLocation location = new AmapLocation("gps", 0, -999);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void isLocationCorrectRejectsNullZeroAndOutOfRange() {
        assertTrue(AmapLocation.isLocationCorrect(at(39.9, 116.4)));
        assertFalse(AmapLocation.isLocationCorrect(null));
        // Zero for both coordinates, a longitude far out of range and a NaN latitude are each
        // rejected.
        assertFalse(AmapLocation.isLocationCorrect(at(0, 0)));
        assertFalse(AmapLocation.isLocationCorrect(at(39.9, -9999999)));
        assertFalse(AmapLocation.isLocationCorrect(at(Double.NaN, 116.4)));

        AmapLocationNetwork network = new AmapLocationNetwork();
        network.setLatitude(39.9);
        network.setLongitude(116.4);
        assertTrue(network.isCorrect());
        // A network fix with valid coordinates becomes incorrect once its error flag is set.
        network.setError(true);
        assertFalse(network.isCorrect());
    }

    @Test
    public void optAttrNumbersConvertAndMissingKeysGiveDefaults() {
        AmapLocation location = at(39.9, 116.4);
        location.putOptAttr("satelliteCount", (byte) 31);
        location.putOptAttr("jumpTime", 1500L);
        location.putOptAttr("hasgcj", Boolean.TRUE);
        // Numeric attributes convert across types: a byte 31 and a long 1500 both read as ints.
        assertEquals(31, location.getOptAttrInt("satelliteCount", 0));
        assertEquals(1500, location.getOptAttrInt("jumpTime", 0));
        assertEquals(-1L, location.getOptAttrLong("missing", -1));
        // A Boolean read as a double gives the default 5.0, while reading it as a boolean gives
        // true.
        assertEquals(5.0, location.getOptAttrDouble("hasgcj", 5.0), 0);
        assertTrue(location.getOptAttrBoolean("hasgcj", false));
    }

    @Test
    public void copyKeepsFieldsAndOwnsItsAttributes() {
        AmapLocationNetwork network = new AmapLocationNetwork();
        network.setLatitude(39.9);
        network.setSubType(-9);
        network.putOptAttr("loc_code", 5);
        // The copy keeps the network fix's latitude, sub type and attributes.
        AmapLocation copy = new AmapLocation(network);
        copy.setProvider("indoor");
        copy.putOptAttr("hasgcj", Boolean.TRUE);
        assertEquals(39.9, copy.getLatitude(), 0);
        assertEquals(-9, copy.getSubType());
        assertEquals(5, copy.getOptAttrInt("loc_code", 0));
        // An attribute added to the copy does not appear on the source, so the two do not share
        // one attribute map.
        assertFalse(network.has("hasgcj"));
    }

    @Test
    public void distanceToNullIsUnboundedAndOtherwiseInMetres() {
        // A null target gives Float.MAX_VALUE rather than failing.
        assertEquals(Float.MAX_VALUE, at(39.9, 116.4).distanceTo(null), 0);
        // One degree of latitude is about 111 km, checked to within 500 m.
        assertEquals(111_000, at(39.0, 116.4).distanceTo(at(40.0, 116.4)), 500);
    }

    @Test
    public void clockFieldsStayUnavailableUntilFlagged() {
        AmapGnssClock clock = new AmapGnssClock();
        // Long.MAX_VALUE marks the full bias as unset until its flag is raised.
        assertEquals(Long.MAX_VALUE, clock.fullBiasNanos);
        assertFalse(clock.hasFullBiasNanos());
        clock.setFlag(0x04);
        // Setting 0x04 and 0x08 makes both bias fields available, while the elapsed-realtime field
        // stays unavailable.
        clock.setFlag(0x08);
        assertTrue(clock.hasFullBiasNanos() && clock.hasBiasNanos());
        assertFalse(clock.hasElapsedRealtimeNanos());
    }
}
