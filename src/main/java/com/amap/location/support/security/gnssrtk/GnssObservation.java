package com.amap.location.support.security.gnssrtk;

/**
 * One epoch of GNSS observations handed to an RTK engine (GnssRtkEngine's parameter type).
 */
public class GnssObservation {
}
