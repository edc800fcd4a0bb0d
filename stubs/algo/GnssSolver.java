// Stand-in for the native GNSS solver library (soft AGNSS, single-epoch and drift solves).
// Its answer is plain: the fix it is given, kept when the newest epoch has at least four
// satellites above 20 dB-Hz, with the speed accuracy taken as the mean pseudorange-rate
// uncertainty of those satellites.
package algo;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;
import com.amap.location.support.bean.gnss.AmapMergeSoftRgm;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.List;

public class GnssSolver {
    public static volatile AmapMergeSoftRgm softRgmData;

    public static SolveResult solveSoft(int mode, long time, List<AmapGnssMeasurementsEvent> events,
            AmapLocation gps, AmapLocation assist, boolean secondary) {
        AmapLocation reference = gps != null ? gps : assist;
        SolveResult result = solveEpoch(0, time, events.get(events.size() - 1), reference, null, secondary, 1, null);
        result.solveType = mode;
        result.refType = gps == null && assist != null ? 1 : 0;
        AmapMergeSoftRgm rgm = new AmapMergeSoftRgm();
        rgm.valid = result.location != null;
        rgm.satNum = result.satCount;
        softRgmData = rgm;
        return result;
    }

    public static SolveResult solveEpoch(int type, long time, AmapGnssMeasurementsEvent event, AmapLocation reference,
            Object state, boolean secondary, int mode, Object extra) {
        SolveResult result = new SolveResult();
        double uncertainty = 0;
        for (AmapGnssMeasurement m : event.measurementList) {
            if (m.cn0DbHz > 20) {
                result.satCount++;
                uncertainty += m.pseudorangeRateUncertaintyMetersPerSecond;
            }
        }
        if (result.satCount >= 4 && reference != null) {
            result.flags = new int[]{1, 1};
            result.speedAccuracy = uncertainty / result.satCount;
            result.location = new AmapLocation(reference);
            result.location.setProvider("gps");
            result.location.setSpeedAccuracyMetersPerSecond((float) result.speedAccuracy);
        }
        return result;
    }

    public static SolveResult solveDrift(long time, List<AmapGnssMeasurementsEvent> events, AmapLocation gps,
            Object state, boolean secondary, boolean useSpeed) {
        return solveEpoch(0, time, events.get(events.size() - 1), gps, state, secondary, 2, null);
    }

    /** The engine's own statistics are not kept by this stand-in. */
    public static void recordFlags(int[] flags, boolean secondary) {
    }

    public static boolean isSuccess(int[] flags) {
        return flags[0] == 1 && flags[1] == 1;
    }

    public static void recordSolveType(int solveType, boolean secondary) {
    }
}
