package app.iod;

import com.amap.location.support.bean.location.AmapLocation;

public class GeoMath {

    /**
     * 墨卡托投影（Mercator Projection）：由纬度（弧度）计算投影纵坐标。
     */
    public static double mercatorY(double l) {
        // At l = 0 this gives 0. It grows without bound as l nears ±π/2, where 1 - sin(l) reaches
        // 0.
        return Math.log((1D + Math.sin(l)) / (1D - Math.sin(l))) / 2D;
    }

    /**
     * Angle in degrees between the vectors (jx1, wx1) and (jx2, wx2), found through the dot
     * product. A zero-length vector gives NaN. The cosine is kept within -1 and 1 so that rounding
     * cannot push acos out of its domain.
     */
    public static double calculateTriangleBTAngle(double jx1, double wx1, double jx2, double wx2) {
        double AB = Math.sqrt(jx1 * jx1 + wx1 * wx1);
        double theta = (jx1 * jx2 + wx1 * wx2) / (AB * Math.sqrt(jx2 * jx2 + wx2 * wx2));
        if (theta > 1D) {
            theta = 1D;
        } else if (theta < -1D) {
            theta = -1D;
        }
        return Math.toDegrees(Math.acos(theta));
    }

    /**
     * 计算以 two 为顶点的夹角（度）
     */
    public static double calculateBTAngle(AmapLocation one, AmapLocation two, AmapLocation three) {
        double lng1 = Math.toRadians(one.getLongitude());
        double lat1 = Math.toRadians(one.getLatitude());
        double lng2 = Math.toRadians(two.getLongitude());
        double lat2 = Math.toRadians(two.getLatitude());
        double lng3 = Math.toRadians(three.getLongitude());
        double lat3 = Math.toRadians(three.getLatitude());

        // Longitude differences stay in radians while latitudes go through mercatorY, so both axes
        // are in projected units.
        double jx1 = lng1 - lng2; //经向角经度之差
        double wx1 = mercatorY(lat1) - mercatorY(lat2);//经向角纬度之差 使用墨卡托函数

        double jx2 = lng3 - lng2; //纬向角经度只差
        double wx2 = mercatorY(lat3) - mercatorY(lat2);// 纬向角纬度之差

        double angle = calculateTriangleBTAngle(jx1, wx1, jx2, wx2);


        if (angle > 180) {
            angle = 360 - angle;
        }

        return angle;
    }

}
