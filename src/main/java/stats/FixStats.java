package stats;

/**
 * The last GNSS fix's filter result: 1 rejected, 2 accepted, 3 accepted but flagged; the reason of
 * a rejection (1 forgery, 2 fence, 3 spoof, 5 indoor) or -1.
 */
public class FixStats {
    public static volatile int status;
    public static volatile int reason;

    public static void recordResult(int result, int reason, boolean mainProcess) {
        FixStats.status = result;
        FixStats.reason = reason;
    }

    public static int getStatus() {
        return status;
    }
}
