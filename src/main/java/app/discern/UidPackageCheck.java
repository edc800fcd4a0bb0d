/*
 * A LocationStrategy whose locate flags package names from ProcessInfo.getPackageNames that do not
 * contain DiscernConfig.targetPackage.
 */
package app.discern;

import com.amap.location.type.location.Location;

import java.util.List;

import app.constants2.ResultInfo;

import process.ProcessInfo;

import location.discern.DiscernConfig;
import location.discern.LocationStrategy;

import handler.LooperHandle;

import app.stats.StatsReporter;

public class UidPackageCheck extends LocationStrategy {
	public UidPackageCheck(LooperHandle env, int typeCode, int sourceCode) {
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
		ResultInfo ret = new ResultInfo();
		try {
			List<String> packages = ProcessInfo.getPackageNames();
			// A null list leaves the result without a hit.
			if (packages != null) {
				for (String pkgName : packages) {
					// The match is by substring, not equality, so any name that embeds the target
					// string passes. fillResult runs once for each name that fails the match, in
					// list order, with that name.
					if (!pkgName.contains(DiscernConfig.targetPackage)) {
						fillResult(ret, 100, pkgName);
					}
				}
			}
		} catch (Exception e) {
			StatsReporter.report(102143, ("UidPkg:" + e.getMessage()).getBytes());
		}
		return ret;
	}

	public UidPackageCheck(LooperHandle env, int typeCode, int sourceCode, int extra) {
		super(env, typeCode, sourceCode);
	}
}
