/*
 * Lazily fills one shared three-slot array from PackageManager, using AppContext.appContext, and
 * caches it behind the loaded flag. Slots start as empty strings, so any value not read stays "".
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;

import app.log.Logger;

public class AppVersion {

    public static volatile boolean loaded;
    public static String versionInfo[] = new String[]{"", "", ""};

    /**
     * App版本信息
     *
     * @return versionInfo[0]：App VersionName
     * versionInfo[1]：App VersionCode
     * versionInfo[2]：应用名称
     */
    public static String[] getVersionInfo() {
        if (loaded) {
            return versionInfo;
        }
        Context context = AppContext.appContext;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionInfo[0] = info.versionName;
            versionInfo[1] = String.valueOf(info.versionCode);
            PackageItemInfo applicationInfo = info.applicationInfo;
            if (applicationInfo != null) {
                CharSequence label = applicationInfo.loadLabel(context.getPackageManager());
                if (label != null) {
                    versionInfo[2] = label.toString();
                }
            }
            // loaded is set only after the lookup succeeds. If anything throws, the error is
            // logged and the partly filled array is returned, and the next call tries again.
            loaded = true;
        } catch (Exception e) {
            Logger.error(e);
        }
        return versionInfo;
    }

}
