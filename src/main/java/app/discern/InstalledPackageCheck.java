/*
 * A LocationStrategy whose locate reports a hit when any package listed in DiscernConfig.appList
 * is installed on the device. The start and stop hooks have empty bodies.
 */
package app.discern;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import location.discern.DiscernConfig;
import location.discern.LocationStrategy;

import handler.LooperHandle;

import app.log.Logger;

import app.stats.StatsReporter;

import util.SystemServices;

public class InstalledPackageCheck extends LocationStrategy {
	public InstalledPackageCheck(LooperHandle env, int typeCode, int sourceCode) {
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
			// A null or empty list returns at once with msg "no pkg" and no hit, without querying
			// the package manager.
			if (DiscernConfig.appList == null || DiscernConfig.appList.length == 0) {
				resultInfo.msg = "no pkg";
				return resultInfo;
			}
			// The outer loop walks the installed packages and the inner loop walks the list. The
			// first installed package that is listed fills the result with 100 and that name, then
			// returns. With the list {a, b} and only b installed, the result carries b.
			for (PackageInfo pkgInfo : SystemServices.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
				for (String pkg : DiscernConfig.appList) {
					if (pkgInfo.packageName.equals(pkg)) {
						fillResult(resultInfo, 100, pkg);
						return resultInfo;
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged and reported under 102143 with the prefix "app:", and the
			// result comes back without a hit.
			Logger.error(e);
			StatsReporter.report(102143, ("app:" + e.getMessage()).getBytes());
		}
		return resultInfo;
	}

	public InstalledPackageCheck(LooperHandle env, int typeCode, int sourceCode, int extra) {
		super(env, typeCode, sourceCode);
	}
}
