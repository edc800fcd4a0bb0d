package app.fence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One fence of a specific-fence file: a box with the locators to run inside it. A line of the
 * file reads {@code groupId,poiId,minLat,maxLat,minLon,maxLon,entry;entry...} where an entry is
 * {@code locatorId:priority:interval:minTime}.
 */
public class Fence extends GeoFence implements Comparable<Fence> {
    public final int groupId;
    public final String poiId;
    public final List<FenceEntry> entries = new ArrayList<>();
    /** Metres from the fence's centre to the fix given to calcDistance. */
    public double distance;

    public static class FenceEntry {
        public String locatorId;
        public int priority;
        public long interval;
        public long minTime;

        @Override
        public String toString() {
            return locatorId + ":" + priority;
        }
    }

    public Fence(int groupId, String poiId, double minLat, double maxLat, double minLon, double maxLon) {
        super(minLat, maxLat, minLon, maxLon);
        this.groupId = groupId;
        this.poiId = poiId;
    }

    /** Null when the line is not a fence. */
    public static Fence parse(String line) {
        try {
            String[] parts = line.trim().split(",");
            if (parts.length != 7) {
                return null;
            }
            Fence fence = new Fence(Integer.parseInt(parts[0]), parts[1], Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]), Double.parseDouble(parts[4]), Double.parseDouble(parts[5]));
            for (String item : parts[6].split(";")) {
                String[] values = item.split(":");
                if (values.length != 4) {
                    return null;
                }
                FenceEntry entry = new FenceEntry();
                entry.locatorId = values[0];
                entry.priority = Integer.parseInt(values[1]);
                entry.interval = Long.parseLong(values[2]);
                entry.minTime = Long.parseLong(values[3]);
                fence.entries.add(entry);
            }
            // the locators start highest priority first
            fence.entries.sort((x, y) -> Integer.compare(y.priority, x.priority));
            return fence;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void calcDistance(double lat, double lon) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat, lon, (minLat + maxLat) / 2, (minLon + maxLon) / 2, result);
        distance = result[0];
    }

    /** The same group, POI and box: the same fence, in whichever load of the file. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Fence)) {
            return false;
        }
        Fence f = (Fence) o;
        return groupId == f.groupId && poiId.equals(f.poiId) && minLat == f.minLat && maxLat == f.maxLat
                && minLon == f.minLon && maxLon == f.maxLon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId, poiId, minLat, maxLat, minLon, maxLon);
    }

    /** Nearest first. */
    @Override
    public int compareTo(Fence other) {
        return Double.compare(distance, other.distance);
    }
}
