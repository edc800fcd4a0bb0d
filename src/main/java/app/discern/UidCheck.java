/*
 * A LocationStrategy whose locate reports a hit (100, empty message) when the uid of the current
 * process differs from the uid of DiscernConfig.targetPackage.
 */
package app.discern;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import process.ProcessInfo;

import location.discern.DiscernConfig;
import location.discern.LocationStrategy;

import handler.LooperHandle;

import app.stats.StatsReporter;

import util.SystemServices;

public class UidCheck extends LocationStrategy {
	public UidCheck(LooperHandle env, int typeCode, int sourceCode) {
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
			// appInfo stays null if the lookup throws, so a missing target package gives no hit
			// here. SelfAppCheck treats that same case as a hit.
			ApplicationInfo appInfo = null;
			try {
				//取目标包的UID
				appInfo = SystemServices.getPackageManager().getApplicationInfo(DiscernConfig.targetPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
				StatsReporter.report(102143, ("getApplicationInfo:" + e.getMessage()).getBytes());
			}
			//当前进程uid与目标包uid不一致
			if (appInfo != null && ProcessInfo.getUid() != appInfo.uid) {
				// For example, a target uid of 10123 and a process uid of 10045 give a hit; equal
				// uids leave the result empty.
				fillResult(resultInfo, 100, "");
			}
		} catch (Exception e) {
			// Other failures, such as an error thrown by ProcessInfo.getUid, are reported with the
			// prefix "uid:" and give no hit.
			StatsReporter.report(102143, ("uid:" + e.getMessage()).getBytes());
		}
		return resultInfo;
	}

	public UidCheck(LooperHandle env, int typeCode, int sourceCode, int extra) {
		super(env, typeCode, sourceCode);
	}
}
