/*
 * Estimates metres between two points with a flat approximation: the radius falls linearly from
 * 6,378,137 at latitude 0 to 6,356,725 at latitude 90, each degree difference becomes radians
 * times that radius, and the longitude offset is also scaled by cos(latitude1).
 */
package app.iod;

/**
 * 工具类
 */
public class DistanceUtil {


    public static float ratio = 0.75f;
    public static String label = "";

    // 返回单位是米
    public static double distanceMeters(double longitude1, double latitude1, double longitude2,
                                        double latitude2) {
        // 按纬度修正的地球半径
        double radius = (90.0 - latitude1) * 21412.0 / 90.0 + 6.356725E06;
        double dx = (longitude2 * 0.01745329238474369 - longitude1 * 0.01745329238474369)
                * (Math.cos(3.1415927410125732 * latitude1 / 180.0) * radius);
        double dy = (latitude2 * 0.01745329238474369 - latitude1 * 0.01745329238474369) * radius;
        return Math.pow(dy * dy + dx * dx, 0.5);
    }

}
