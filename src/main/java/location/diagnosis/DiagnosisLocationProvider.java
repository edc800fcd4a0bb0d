/*
 * A location strategy that looks only at the diagnosis type carried on the shared Location. Its
 * start and stop hooks do nothing.
 */
package location.diagnosis;

import com.amap.location.type.location.Location;

import app.constants2.ResultInfo;

import location.discern.LocationStrategy;

import handler.LooperHandle;

public class DiagnosisLocationProvider extends LocationStrategy {

    public DiagnosisLocationProvider(LooperHandle config, int typeCode, int sourceCode) {
        super(config,typeCode,sourceCode);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * A positive diagnosis type passes code 100 and an empty message to fillResult. A zero or
     * negative type returns the fresh ResultInfo unchanged.
     */
    @Override
    public ResultInfo locate(Location sharedLocation) {
        ResultInfo resultInfo = new ResultInfo();
        int diagnosisType = sharedLocation.getDiagnosisType();
        if (diagnosisType > 0) {
            fillResult(resultInfo, 100, "");
        }
        return resultInfo;
    }

    /**
     * The extra int is accepted but neither stored nor passed to the superclass.
     */
    public DiagnosisLocationProvider(LooperHandle config, int typeCode, int sourceCode, int reserved) {
        super(config,typeCode,sourceCode);
    }
}
