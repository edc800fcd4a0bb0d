// Stand-in for the native RTK solver. Status to the input's callback: 2 (waiting) while the
// newest epoch has fewer than four satellites above 20 dB-Hz or there is no fix, else 1 with the
// GNSS fix as the answer.
package gnss.solver;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.List;

public class RtkSolver {
    public void solve(SolverInput input) {
        ResultCallback callback = input.getResultCallback();
        List<AmapGnssMeasurementsEvent> events = input.getMeasurementEvents();
        if (callback == null || events == null || events.isEmpty()) {
            return;
        }
        int satellites = 0;
        for (AmapGnssMeasurement m : events.get(events.size() - 1).measurementList) {
            if (m.cn0DbHz > 20) {
                satellites++;
            }
        }
        AmapLocation gps = input.getGpsLocation();
        if (satellites < 4 || gps == null) {
            callback.onLocation(2, null);
        } else {
            callback.onLocation(1, new AmapLocation(gps));
        }
    }
}
