/*
 * Shifts a longitude/latitude pair by an offset built from polynomial and sine terms of its
 * distance from the point (105, 35). That offset is then scaled into degrees through an
 * ellipsoid's two radii of curvature. transformOffset does all the work, and the constants are the
 * multiples of pi and scale factors its sums use. The class keeps no state.
 */
package geo.offset;

/**
 * 坐标偏移
 */
public class CoordinateOffset {
    public static final double PI = 3.141592653589793;

    public static final double TWO_PI = 6.283185307179586;

    public static final double SIX_PI = 18.84955592153876;

    public static final double PI_OVER_3 = 1.047197551196598;

    public static final double PI_OVER_12 = 0.2617993877991494;

    public static final double PI_OVER_30 = 0.1047197551196598;

    public static final double FACTOR_13_3 = 13.33333333333333;

    public static final double FACTOR_106_6 = 106.6666666666667;

    public static final double FACTOR_100 = 100.0;

    public static final double EARTH_RADIUS = 6.378245E06;

    public static final double ECCENTRICITY_SQ = 0.00669342;

    public static final double DEG_TO_RAD = 0.0174532925199433;


    /**
     * Takes degrees and returns a new two-element array ordered {longitude, latitude}. For
     * example, at (105, 35) every sine, square root and product term is zero, so transLon is 300
     * and transLat is -100 before scaling.
     */
    public static double[] transformOffset(double lon, double lat) {
        double centeredLon = lon - 105.0;
        double centeredLat = lat - 35.0;

        double lonSq = centeredLon * centeredLon;
        double latSq = centeredLat * centeredLat;
        double product = centeredLon * centeredLat;
        double sqrtLon = Math.sqrt(Math.abs(centeredLon));

        double sinSixPiLon = Math.sin(SIX_PI * centeredLon);
        double sinTwoPiLon = Math.sin(TWO_PI * centeredLon);
        double sinPiLon = Math.sin(centeredLon * PI);
        double sinPiOver3Lon = Math.sin(centeredLon * PI_OVER_3);
        double sinPiOver12Lon = Math.sin(centeredLon * PI_OVER_12);
        double sinPiOver30Lon = Math.sin(centeredLon * PI_OVER_30);

        double sinPiLat = Math.sin(PI * centeredLat);
        double sinPiOver3Lat = Math.sin(PI_OVER_3 * centeredLat);
        double sinPiOver12Lat = Math.sin(PI_OVER_12 * centeredLat);
        double sinPiOver30Lat = Math.sin(PI_OVER_30 * centeredLat);

        // Both sums add this term and productTenth, so the longitude-only sine part and the cross
        // product feed both offsets.
        double sharedSineTerm = (sinSixPiLon + sinTwoPiLon) * FACTOR_13_3;
        double productTenth = product * 0.1;

        double latRad = lat * DEG_TO_RAD;
        double sinLat = Math.sin(latRad);
        double cosLat = Math.cos(latRad);

        // This is 1 - e²·sin²(lat), taken from the uncentered latitude. Its square root and its
        // 1.5 power set the two radii used below.
        double radiusFactor = 1.0 - ECCENTRICITY_SQ * sinLat * sinLat;
        double sqrtRadiusFactor = Math.sqrt(radiusFactor);

        double transLon = (sinPiOver30Lon * 2.0 + sinPiOver12Lon) * FACTOR_100 + ((sinPiOver3Lon * 2.0 + sinPiLon) * FACTOR_13_3
                + (0.1 * sqrtLon + (lonSq * 0.1 + (centeredLat * 2.0 + (centeredLon * 1.0 + 300.0)) + productTenth) + 0.0 + sharedSineTerm));

        double transLat = (sinPiOver30Lat * 2.0 + sinPiOver12Lat) * FACTOR_106_6 + ((sinPiOver3Lat * 2.0 + sinPiLat) * FACTOR_13_3
                + (sqrtLon * 0.2 + (latSq * 0.2 + (centeredLat * 3.0 + (centeredLon * 2.0 + -100.0)) + productTenth) + 0.0 + sharedSineTerm));

        // Dividing by EARTH_RADIUS*cosLat/sqrtRadiusFactor (the prime-vertical radius times cos
        // latitude) turns transLon into radians of longitude. The next line divides by the
        // meridian radius EARTH_RADIUS*(1-e²)/radiusFactor^1.5, and dividing by DEG_TO_RAD turns
        // both results into degrees.
        double deltaLon = transLon * sqrtRadiusFactor / (cosLat * EARTH_RADIUS) / DEG_TO_RAD;
        // 6.3355527273521E06 = EARTH_RADIUS * (1 - ECCENTRICITY_SQ)
        double deltaLat = transLat * sqrtRadiusFactor * radiusFactor / 6.3355527273521E06 / DEG_TO_RAD;

        return new double[]{deltaLon + lon, deltaLat + lat};
    }

}
