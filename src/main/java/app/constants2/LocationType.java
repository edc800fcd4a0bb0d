/*
 * Integer codes for an invalid, a network-based or a GPS-based location.
 */
package app.constants2;

public class LocationType {

    public static final int TYPE_INVALID = -1;

    public static final int TYPE_NETWORK = 0;

    public static final int TYPE_GPS = 1;

}
