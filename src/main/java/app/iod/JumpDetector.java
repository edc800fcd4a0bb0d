/*
 * Detects location jumps between successive fixes and reports statistics about them. addLocation
 * keeps the last accepted fix and at most one pending fix: a new fix implying 1200 km/h or more
 * within 15 s becomes pending and is reported, and the next distinct fix decides whether it is
 * reported again. Reports key on provider type pairs and distance, and JumpHistory flags frequent
 * jumps. One shared instance comes from getInstance, and addLocation is synchronized.
 */
package app.iod;

import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import java.util.LinkedList;

import app.device.AppContext;
import app.log.Logger;
import app.stats.StatsReporter;

public class JumpDetector {

    /**
     * Lock and volatile instance together make the double-checked creation in getInstance produce
     * one instance.
     */
    public static Object lock = new Object();

    public static volatile JumpDetector instance;

    public AmapLocation lastLocation;
    /**
     * A fix flagged by isSpeedJump that waits for the next distinct fix to be resolved.
     */
    public AmapLocation pendingLocation;

    public JumpHistory jumpHistory = new JumpHistory();

    /**
     * Holds at most 10 jump times; once 10 are held and the oldest is under 60000 ms old, each
     * record reports, e.g. 10 jumps in 45 s trigger it.
     */
    public class JumpHistory {
        public LinkedList<Long> jumpList = new LinkedList<>();

        public void record() {

            if (jumpList.size() == 10) {
                jumpList.removeFirst();
            }

            long now = AppContext.MonotonicClock.now();
            jumpList.add(now);

            if (jumpList.size() == 10 && now - jumpList.get(0) < 60000) {
                Logger.i("locJumpStatisticsUtil", "jump frequently");
                StatsReporter.report(100702);
            }
        }
    }

    public static JumpDetector getInstance() {

        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new JumpDetector();
                }
            }
        }

        return instance;
    }

    /**
     * Provider types 1 to 6 each map to one stat code; 0 or any other value reports nothing.
     */
    public final void reportLevel(int level) {
        switch (level) {
            case 1:
                StatsReporter.report(100200);
                break;
            case 2:
                StatsReporter.report(100201);
                break;
            case 3:
                StatsReporter.report(100202);
                break;
            case 4:
                StatsReporter.report(100203);
                break;
            case 5:
                StatsReporter.report(100204);
                break;
            case 6:
                StatsReporter.report(100205);
                break;
            default:
                break;
        }
    }

    /**
     * 增加定位点待定，检测跳动，进行统计上报
     *
     * @param location 定位点
     */
    public synchronized void addLocation(AmapLocation location) {

        try {
            if (location != null) {
                // jumpTime is the timestamp isSpeedJump compares; repeats at the same position
                // move it forward below.
                location.putOptAttr("jumpTime", location.getLocationUtcTime());
            }

            //保存location，等待下一个location
            if (lastLocation == null) {
                lastLocation = location;
                return;
            }

            // A new fix is compared with the pending fix when there is one, so repeats of a
            // suspected jump do not resolve it.
            AmapLocation afterLocation = pendingLocation != null ? pendingLocation : lastLocation;

            // 位置没变化，更新待处理点的jumpTime
            if (isSamePosition(afterLocation, location)) {
                afterLocation.putOptAttr("jumpTime", location.getLocationUtcTime());
                return;
            }

            if (pendingLocation != null) {

                // When both legs are long and nearly straight the pending fix is reported and the
                // new fix is accepted; otherwise the pending fix becomes the base and the new fix
                // is checked against it below.
                if (isPathConsistent(lastLocation, pendingLocation, location)) {
                    reportLevel(getProviderType(pendingLocation));
                    // 检测到跳点，上报统计
                    reportJump(pendingLocation, location);

                    //更新lastLocation
                    lastLocation = location;

                    //清除待定点
                    pendingLocation = null;
                    return;
                } else {
                    //重新判断
                    lastLocation = pendingLocation;

                    //清除待定点
                    pendingLocation = null;
                }
            }

            if (isSpeedJump(lastLocation, location)) {
                pendingLocation = location;

                // 高速跳路
                reportJump(lastLocation, location);
            } else {
                lastLocation = location;
            }

        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public final boolean isSpeedJump(
            AmapLocation lastLocation,
            AmapLocation location) {

        long startTime = lastLocation.getOptAttrLong("jumpTime", -1);
        long endTime = location.getOptAttrLong("jumpTime", -1);

        // Integer division drops milliseconds, e.g. 1500 ms gives 1 s; gaps under 1 s, over 15 s,
        // or with a missing jumpTime are not checked.
        long intervalSec = (endTime - startTime) / 1000;
        if (intervalSec > 15 || intervalSec <= 0) {
            return false;
        }

        double distance = DistanceUtil.distanceMeters(
                lastLocation.getLongitude(),
                lastLocation.getLatitude(),
                location.getLongitude(),
                location.getLatitude());

        //仅处理速度过快的点,速度阈值为 1200 公里每小时。
        return !(distance * 3.6 / intervalSec < 1200.0);
    }

    public final boolean isPathConsistent(AmapLocation lastCorrect,
            AmapLocation jump,
            AmapLocation nextCorrect) {
        //若跳点前后任一段距离小于1000米，不视为跳点
        double distance1 = DistanceUtil.distanceMeters(lastCorrect.getLongitude(),
                lastCorrect.getLatitude(),
                jump.getLongitude(),
                jump.getLatitude());

        if (distance1 < 1000) {
            return false;
        }

        double distance2 = DistanceUtil.distanceMeters(jump.getLongitude(),
                jump.getLatitude(),
                nextCorrect.getLongitude(),
                nextCorrect.getLatitude());

        if (distance2 < 1000) {
            return false;
        }

        // 路线是否有折角
        double bearingAngle = GeoMath.calculateBTAngle(lastCorrect, jump, nextCorrect);

        // Both legs have to be at least 1000 m and the angle from GeoMath at most 10 for the path
        // to count as consistent.
        return !(bearingAngle > 10);
    }

    public final int getProviderType(AmapLocation location) {
        int type = 0;
        if (location == null) {
            return type;
        }
        String providerType = location.getProvider();
        if ("indoor".equals(providerType)) {
            type = 6;

        } else if ("gps".equals(providerType)) {
            type = 5;

        } else if ("network".equals(providerType)) {

            // Assumes any "network" location is an AmapLocationNetwork; an unknown cache type
            // leaves 0.
            String cacheType = ((AmapLocationNetwork) location).getCacheType();

            if ("new".equals(cacheType)) {
                type = 1;

            } else if ("mem".equals(cacheType)) {
                type = 3;

            } else if ("file".equals(cacheType)
                    || "wifioff".equals(cacheType)) {
                type = 4;
            }
        } else {
            Logger.w("locJumpStatisticsUtil", "unknow type " + providerType);
        }

        return type;
    }

    public final void reportJump(AmapLocation last, AmapLocation location) {

        int rawType1 = getProviderType(last);
        int rawType2 = getProviderType(location);

        if (rawType1 == 0 || rawType2 == 0) {
            return;
        }

        // Types 1 to 6 shifted to 0 to 5 give a 6 by 6 code grid, e.g. gps (5) to new network (1)
        // reports 100120 + 4 * 6 + 0 = 100144.
        rawType1 = rawType1 - 1;

        rawType2 = rawType2 - 1;

        StatsReporter.report(100120 + rawType1 * 6 + rawType2);

        double distance = DistanceUtil.distanceMeters(last.getLongitude(),
                last.getLatitude(),
                location.getLongitude(),
                location.getLatitude());

        // Over 50 km also flushes statistics right away; over 5 km only reports.
        if (distance > 50 * 1000) {
            StatsReporter.report(100701);
            StatsReporter.flush();
        } else if (distance > 5 * 1000) {
            StatsReporter.report(100700);
        }

        jumpHistory.record();
    }

    public final boolean isSamePosition(AmapLocation loc1, AmapLocation loc2) {
        if (loc1 == null || loc2 == null) {
            return false;
        }

        // Scaling by 1e7 and truncating treats fixes equal to 1e-7 degree as the same, e.g.
        // 39.12345678 and 39.12345671 both give 391234567.
        int lat1 = (int) (loc1.getLatitude() * 10000000);
        int lng1 = (int) (loc1.getLongitude() * 10000000);
        int lat2 = (int) (loc2.getLatitude() * 10000000);
        int lng2 = (int) (loc2.getLongitude() * 10000000);

        return (lat1 == lat2) && (lng1 == lng2);
    }

}
