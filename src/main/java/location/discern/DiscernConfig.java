/*
 * Static, process-wide settings that LocationDiscern.loadConfig overwrites from the cached JSON
 * preference.
 */
package location.discern;

public class DiscernConfig {

    // 开关
    public static boolean testMode = false;

    // 间隔时间
    public static int intervalSeconds = 3;

    // 应用列表
    public static String[] appList;

    // 目标app包名
    public static String targetPackage = "com.autonavi.minimap";
}
