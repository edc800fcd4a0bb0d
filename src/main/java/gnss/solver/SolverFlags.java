package gnss.solver;

/**
 * Whether the cloud config turns on RTK or differential GNSS; either lets the GNSS provider start
 * raw measurements.
 */
public class SolverFlags {
    public static volatile boolean rtkEnabled;
    public static volatile boolean dgpsEnabled;
}
