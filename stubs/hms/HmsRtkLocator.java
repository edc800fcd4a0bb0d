/*
 * Stand-in for the vendor's (HMS) RTK locator, LocatorFactory's type "9": like the soft RTK
 * stand-in it hands each system GNSS fix on as an RTK fix, with fix type 15.
 */
package hms;

import com.amap.ams.gnss.GnssSoftLocator;

public class HmsRtkLocator extends GnssSoftLocator {
    public HmsRtkLocator() {
        fixType = 15;
    }
}
