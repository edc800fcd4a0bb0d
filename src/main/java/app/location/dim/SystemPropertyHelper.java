/*
 * Reads boolean Android system properties through reflection on
 * android.os.SystemProperties.getBoolean. It returns the caller's default on any exception, such
 * as a missing class or method.
 */
package app.location.dim;

import java.lang.reflect.Method;

public class SystemPropertyHelper {
    public static boolean isNaviExtendEnabled() {
        return getBooleanProperty("ro.config.huawei_navi_extend", false);
    }

    public static boolean getBooleanProperty(String key, boolean def) {
        try {
            Class<?> sysProp = Class.forName("android.os.SystemProperties");
            Method getBooleanMethod = sysProp.getMethod("getBoolean", String.class, boolean.class);
            getBooleanMethod.setAccessible(true);
            return (Boolean) getBooleanMethod.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
