package process;

import android.os.Process;

import java.util.Arrays;
import java.util.List;

import util.SystemServices;

/**
 * This process's uid and the packages that run under it.
 */
public class ProcessInfo {

    public static int getUid() {
        return Process.myUid();
    }

    /**
     * Null when the package manager knows no package for the uid.
     */
    public static List<String> getPackageNames() {
        String[] names = SystemServices.getPackageManager().getPackagesForUid(getUid());
        return names == null ? null : Arrays.asList(names);
    }
}
