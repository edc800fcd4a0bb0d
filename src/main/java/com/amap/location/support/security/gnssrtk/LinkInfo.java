package com.amap.location.support.security.gnssrtk;

/**
 * The correction link's state handed to an RTK engine (GnssRtkEngine's parameter type).
 */
public class LinkInfo {
}
