/*
 * A location strategy that checks the platform's last known "network" location. Its start and stop
 * hooks do nothing, and locate checks for fine-location permission before it touches the
 * LocationManager.
 */
package location.diagnosis;

import android.Manifest;
import android.annotation.SuppressLint;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import app.stats.StatsReporter;

import location.discern.LocationStrategy;

import handler.LooperHandle;

import util.PermissionUtil;
import util.SystemServices;

public class NetworkLocationProvider extends LocationStrategy {

    public NetworkLocationProvider(LooperHandle config, int typeCode, int sourceCode) {
        super(config,typeCode,sourceCode);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Without permission, only msg is set. With permission, code 100 is filled when a last-known
     * fix exists whose provider name differs from "network"; a null fix or a "network" fix leaves
     * the result unfilled. Any exception is reported to StatsReporter under 102143 with its
     * message prefixed by "nlp:", and the unfilled result is returned.
     */
    @SuppressLint("MissingPermission")
    @Override
    public ResultInfo locate(Location sharedLocation) {
        ResultInfo resultInfo = new ResultInfo();
        if (!PermissionUtil.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            resultInfo.msg ="va: no loc permission";
            return resultInfo;
        }
        try {
            android.location.Location lastKnown = SystemServices.getLocationManager().getLastKnownLocation("network");
            if (lastKnown != null && !lastKnown.getProvider().equals("network")) {
                fillResult(resultInfo, 100, "");
            }
        }catch (Exception e){
            StatsReporter.report(102143,("nlp:"+e.getMessage()).getBytes());
        }
        return resultInfo;
    }

    /**
     * The fourth int is ignored.
     */
    public NetworkLocationProvider(LooperHandle config, int typeCode, int sourceCode, int reserved) {
        super(config,typeCode,sourceCode);
    }
}
