package algo;

import com.amap.location.support.bean.location.AmapLocation;

/**
 * The answer of one GNSS solve. flags[0] and flags[1] are 1 when the position and the speed
 * solutions are valid; refType 1 means the assisting fix was the reference.
 */
public class SolveResult {
    public int[] flags = new int[2];
    public int refType;
    public AmapLocation location;
    public int solveType;
    public double speedAccuracy;
    public int satCount;
}
