/*
 * Holds one fixed box and answers point-in-box tests with closed comparisons.
 */
package app.fence;

/**
 * A latitude/longitude box, edges included.
 */
public class GeoFence {
    public final double minLat;
    public final double maxLat;
    public final double minLon;
    public final double maxLon;

    public GeoFence(double minLat, double maxLat, double minLon, double maxLon) {
        this.minLat = minLat;
        this.maxLat = maxLat;
        this.minLon = minLon;
        this.maxLon = maxLon;
    }

    /**
     * A point on any edge matches; if min exceeds max on either axis, no point matches.
     */
    public boolean contains(double lat, double lon) {
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }
}
