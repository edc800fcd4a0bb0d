// Stand-in for the native 3DMA (non-line-of-sight) solver: it answers the GNSS fix it is given,
// with status 1, to the input's callback.
package gnss.solver;

import com.amap.location.support.bean.location.AmapLocation;

public class SatelliteSolver {
    public SatelliteSolver(int mode) {
    }

    public void solve(SolverInput input) {
        ResultCallback callback = input.getResultCallback();
        if (callback != null && input.getGpsLocation() != null) {
            callback.onLocation(1, new AmapLocation(input.getGpsLocation()));
        }
    }
}
