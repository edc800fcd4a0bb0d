/*
 * A LocationStrategy whose locate reports a hit (100, "no self") when DiscernConfig.targetPackage
 * cannot be found by the package manager; otherwise the result is returned as newly built.
 */
package app.discern;

import android.content.pm.PackageManager;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import location.discern.DiscernConfig;
import location.discern.LocationStrategy;

import handler.LooperHandle;

import app.stats.StatsReporter;

import util.SystemServices;

public class SelfAppCheck extends LocationStrategy {
	public SelfAppCheck(LooperHandle env, int typeCode, int sourceCode) {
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
			try {
				// With GET_UNINSTALLED_PACKAGES, a package that was removed but kept its data
				// still resolves. Only a package that is fully absent throws NameNotFoundException
				// here.
				SystemServices.getPackageManager().getApplicationInfo(DiscernConfig.targetPackage, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (PackageManager.NameNotFoundException e) {
				fillResult(resultInfo, 100, "no self");
				StatsReporter.report(102143, ("getApplicationInfo:" + e.getMessage()).getBytes());
			}
		} catch (Exception e) {
			// Failures other than a missing name end up here. They are reported with the prefix
			// "SelfDiscern:" and give no hit.
			StatsReporter.report(102143, ("SelfDiscern:" + e.getMessage()).getBytes());
		}
		return resultInfo;
	}

	public SelfAppCheck(LooperHandle env, int typeCode, int sourceCode, int extra) {
		super(env, typeCode, sourceCode);
	}
}
