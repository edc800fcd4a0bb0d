package com.amap.location.support.security.gnssrtk;

/**
 * An RTK solution filled by an RTK engine (GnssRtkEngine's parameter type).
 */
public class RtkSolM {
}
