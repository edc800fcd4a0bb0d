package appcheck;

import android.app.ActivityManager;
import android.content.Context;

import com.amap.location.type.location.Location;

import java.util.List;

import app.constants2.ResultInfo;
import app.device.AppContext;
import app.stats.StatsReporter;
import handler.LooperHandle;
import location.discern.DiscernConfig;
import location.discern.LocationStrategy;
import process.ProcessInfo;

/**
 * Flags 100 with the process name when a running process under this uid does not belong to
 * targetPackage, as when another app hosts this one in its own processes.
 */
public class ProcessCheck extends LocationStrategy {

    public ProcessCheck(LooperHandle env, int typeCode, int sourceCode) {
        super(env, typeCode, sourceCode);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public ResultInfo locate(Location location) {
        ResultInfo resultInfo = new ResultInfo();
        try {
            ActivityManager manager = (ActivityManager) AppContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.uid == ProcessInfo.getUid() && !process.processName.startsWith(DiscernConfig.targetPackage)) {
                        fillResult(resultInfo, 100, process.processName);
                        return resultInfo;
                    }
                }
            }
        } catch (Exception e) {
            StatsReporter.report(102143, ("process:" + e.getMessage()).getBytes());
        }
        return resultInfo;
    }
}
