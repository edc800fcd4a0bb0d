package loader;

import java.util.Objects;

import app.fence.FenceRegion;
import app.fence.GeoFence;

/**
 * Tells when a run of fixes enters or leaves one of the region's fences: entering takes
 * enterCount fixes in a row inside the same fence, leaving takes exitCount fixes in a row outside
 * it. A fence equal to the one held (the same fence in a reloaded file) is the same fence.
 */
public class FenceLoader extends FenceRegion {
    public static final int OUTSIDE = 0, ENTERING = 1, ENTERED = 2, INSIDE = 3, LEAVING = 4, LEFT = 5;
    public final int enterCount;
    public final int exitCount;
    private int state = OUTSIDE;
    private int count;
    private GeoFence candidate;
    private GeoFence currentFence;

    public FenceLoader(String name, int enterCount, int exitCount) {
        super(name, enterCount, exitCount);
        this.enterCount = enterCount;
        this.exitCount = exitCount;
    }

    /** The fence last entered; null when outside every fence. */
    @Override
    public synchronized GeoFence getCurrentFence() {
        return currentFence;
    }

    /** Feeds one fix; returns the new state, ENTERED or LEFT on the fix that decides it. */
    public synchronized int locate(double lat, double lon) {
        GeoFence hit = contains(lat, lon) ? super.getCurrentFence() : null;
        if (currentFence != null) {
            if (Objects.equals(hit, currentFence)) {
                count = 0;
                state = INSIDE;
            } else if (++count >= exitCount) {
                reset();
                state = LEFT;
            } else {
                state = LEAVING;
            }
        } else if (hit == null) {
            reset();
        } else {
            count = Objects.equals(hit, candidate) ? count + 1 : 1;
            candidate = hit;
            if (count >= enterCount) {
                currentFence = hit;
                count = 0;
                state = ENTERED;
            } else {
                state = ENTERING;
            }
        }
        return state;
    }

    /** Back outside, the fences kept. */
    public synchronized void reset() {
        state = OUTSIDE;
        count = 0;
        candidate = null;
        currentFence = null;
    }

    public void stop() {
        reset();
    }
}
