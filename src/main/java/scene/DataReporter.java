package scene;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * The state the GNSS provider reads, as the SDK last reported it: the scene type and RTK scene,
 * the collecting, high-accuracy and indoor flags, the GNSS status and count, and the last fix.
 */
public class DataReporter {
    public static volatile int sceneType;
    public static volatile int rtkScene;
    public static volatile boolean collecting;
    public static volatile boolean highAccuracy;
    public static volatile boolean indoor;
    public static volatile int gpsStatus;
    public static volatile int gpsCount;
    public static volatile AmapLocation lastLocation;

    public static int getSceneType() {
        return sceneType;
    }

    public static boolean isCollecting() {
        return collecting;
    }

    public static boolean isIndoor() {
        return indoor;
    }

    public static boolean hasLocation() {
        return lastLocation != null;
    }

    public static AmapLocation getNetworkLocation() {
        return lastLocation;
    }
}
