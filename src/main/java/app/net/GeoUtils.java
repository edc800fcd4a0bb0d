package app.net;

import app.iod.DistanceUtil;

/**
 * Geographic helpers of the SDK.
 */
public class GeoUtils {

    /**
     * Distance in metres between two points given latitude first.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        return DistanceUtil.distanceMeters(lon1, lat1, lon2, lat2);
    }
}
