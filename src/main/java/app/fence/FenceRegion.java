package app.fence;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of fences that remembers the fence the last query fell in.
 */
public class FenceRegion {
    public final String name;
    private volatile List<? extends GeoFence> fences = new ArrayList<>();
    private volatile GeoFence currentFence;

    /** The two ints are kept in the callers' call form; no caller tells their use. */
    public FenceRegion(String name, int enterCount, int exitCount) {
        this.name = name;
    }

    public void setFences(List<? extends GeoFence> fences) {
        this.fences = fences;
    }

    /** Whether a fence holds the point; that fence, or null, becomes the current one. */
    public boolean contains(double lat, double lon) {
        currentFence = null;
        for (GeoFence fence : fences) {
            if (fence.contains(lat, lon)) {
                currentFence = fence;
                break;
            }
        }
        return currentFence != null;
    }

    public GeoFence getCurrentFence() {
        return currentFence;
    }
}
