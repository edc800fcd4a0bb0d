package app.net;

import android.os.Build;

import app.constants.Brands;

/**
 * Device maker and system checks. A maker matches on Build.MANUFACTURER or Build.BRAND, case
 * ignored.
 */
public class DeviceSupport {

    public static boolean isHuawei() {
        return isBrand(Brands.brandHuawei);
    }

    public static boolean isHonor() {
        return isBrand(Brands.brandHonor);
    }

    public static boolean isVivo() {
        return isBrand(Brands.brandVivo);
    }

    /**
     * Xiaomi, whose approximate location goes through Api30Compat and whose blurred fixes carry an
     * accuracy of 1000 m or more.
     */
    public static boolean isXiaomi() {
        return isBrand(Brands.brandXiaomi);
    }

    /**
     * Huawei and Honor devices, whose GNSS fixes carry the SourceType sub types.
     */
    public static boolean isHuaweiOrHonor() {
        return isHuawei() || isHonor();
    }

    public static boolean isEmui() {
        return !StringUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    public static boolean isHarmonyOs() {
        return !StringUtils.isEmpty(getSystemProperty("hw_sc.build.platform.version"));
    }

    private static boolean isBrand(String brand) {
        return brand.equalsIgnoreCase(Build.MANUFACTURER) || brand.equalsIgnoreCase(Build.BRAND);
    }

    /**
     * "" when the property is unset or can't be read.
     */
    private static String getSystemProperty(String key) {
        try {
            return (String) ReflectionUtil.invokeStaticMethod("android.os.SystemProperties", "get",
                    new Object[]{key}, new Class<?>[]{String.class});
        } catch (Exception e) {
            return "";
        }
    }
}
