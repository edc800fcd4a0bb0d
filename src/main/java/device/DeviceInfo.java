package device;

import app.header.HeaderConfig;
import app.provider.DeviceInfoProvider;

/**
 * Static face of the device identity: the ids come from HeaderConfig's data provider ("" while
 * none is set), the other values from HeaderConfig.
 */
public class DeviceInfo {

    public static String getDeviceAdiu() {
        DeviceInfoProvider provider = HeaderConfig.getDataProvider();
        return provider == null ? "" : provider.getAdiu();
    }

    public static String getDeviceTid() {
        DeviceInfoProvider provider = HeaderConfig.getDataProvider();
        return provider == null ? "" : provider.getTid();
    }

    public static String getChannel() {
        return HeaderConfig.getChannel();
    }

    public static String getDip() {
        return HeaderConfig.getDip();
    }

    public static String getDiv() {
        return HeaderConfig.getDiv();
    }

    /**
     * "dibv" carries the ssid, as in HeaderConfig.buildHeader.
     */
    public static String getDibv() {
        return HeaderConfig.getSsid();
    }

    public static String getDic() {
        return HeaderConfig.getDic();
    }

    public static String getDiu2() {
        return HeaderConfig.getDiu2();
    }

    public static String getDiu3() {
        return HeaderConfig.getDiu3();
    }

    public static String getCifa() {
        return HeaderConfig.getCifa();
    }
}
