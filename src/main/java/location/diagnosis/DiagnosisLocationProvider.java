package location.diagnosis;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import location.discern.LocationStrategy;

import handler.ScanConfig;

/**
 * Returns a filled result only when the shared location carries a positive diagnosis type;
 * otherwise the ResultInfo stays empty.
 */
public class DiagnosisLocationProvider extends LocationStrategy {

    public DiagnosisLocationProvider(ScanConfig config, int internalType, int internalTimes) {
        super(config,internalType,internalTimes);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public ResultInfo locate(Location sharedLocation) {
        ResultInfo innerLocation = new ResultInfo();
        int diagnosisType = sharedLocation.getDiagnosisType();
        if (diagnosisType > 0) {
            fillResult(innerLocation, 100, "");
        }
        return innerLocation;
    }

    /**
     * The extra reserved argument is ignored; this behaves like the three-argument constructor.
     */
    public DiagnosisLocationProvider(ScanConfig config, int internalType, int internalTimes, int reserved) {
        super(config,internalType,internalTimes);
    }
}
