/*
 * Keeps a list of RTK fence boxes, filled from the file the loader hands over, and tests fixes
 * against it. The loader's parseFile turns the JSON entries into Fence boxes and gives the shared
 * region the whole new list. match passes each fix to the loader, then asks the region, which
 * records the first fence that contains the fix for getCurrentFence. endSession adds to the
 * session total only when the session is counted.
 */
package app.fence;

import com.amap.location.support.bean.location.AmapLocation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.log.Logger;
import app.net.FileUtils;
import app.net.StringUtils;
import android.util.Base64;
import gnss.solver.SolverConfig;
import handler.LooperHandle;

/**
 * Finds the RTK session fence a fix lies in. The fences come from the file at
 * SolverConfig.rtkFenceUrl: a JSON array of {fence: Base64 "minLat,minLon,maxLat,maxLon", md5id,
 * whitelist, area, params}.
 */
public class FenceLocator {
    /**
     * Shared by the loader callback, which replaces its list, and by match and getCurrentFence,
     * which read it; FenceRegion keeps both the list and the current fence in volatile fields.
     */
    private final FenceRegion region = new FenceRegion("rtk", 1, 1);
    private final FenceLoader loader;
    /** Sessions ended with counted set. */
    public int sessionCount;

    public FenceLocator(LooperHandle looper) {
        loader = new FenceLoader("rtkFence", FileUtils.baseDir + "/fences/rtk", looper) {
            @Override
            public String getUrl() {
                return SolverConfig.rtkFenceUrl;
            }

            @Override
            public boolean isLocationBased() {
                return false;
            }

            @Override
            public void parseFile(File file, AmapLocation location) {
                // A null file or empty text returns before setFences, so the fences already loaded
                // stay in place.
                String text = file == null ? null : FileUtils.readString(file);
                if (StringUtils.isEmpty(text)) {
                    return;
                }
                List<Fence> fences = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(text);
                    for (int k = 0; k < array.length(); k++) {
                        JSONObject each = array.getJSONObject(k);
                        // An entry with bad Base64, fewer than four parts or a value that is not a
                        // number throws here and ends the whole loop.
                        String[] box = new String(Base64.decode(each.optString("fence"), Base64.NO_WRAP)).split(",");
                        // The text order is minLat,minLon,maxLat,maxLon but the constructor wants
                        // minLat,maxLat,minLon,maxLon, hence indices 0,2,1,3: "30,120,31,121"
                        // gives latitude 30 to 31 and longitude 120 to 121.
                        Fence fence = new Fence(Double.parseDouble(box[0].trim()), Double.parseDouble(box[2].trim()),
                                Double.parseDouble(box[1].trim()), Double.parseDouble(box[3].trim()));
                        fence.fenceId = each.optString("md5id", "");
                        fence.reportInfo = fence.fenceId;
                        fence.whitelisted = each.optBoolean("whitelist", false);
                        fence.area = each.optString("area", "");
                        fence.params = each.optString("params", "");
                        fences.add(fence);
                    }
                } catch (Exception e) {
                    // Entries parsed before the failing one are kept and still installed below;
                    // entries after it are dropped.
                    Logger.error("fencelocator", e);
                }
                // The list is swapped in one volatile write, so a contains call running at the
                // same time walks either the old list or the new one.
                region.setFences(fences);
            }
        };
    }

    /** Whether the fix lies in a fence; that fence becomes the current one. */
    public boolean match(AmapLocation loc) {
        loader.onLocationChanged(loc);
        // Where fences overlap, the first in file order wins; a miss sets the current fence to
        // null.
        return region.contains(loc.getLatitude(), loc.getLongitude());
    }

    public Fence getCurrentFence() {
        // The cast holds because the region only ever receives lists of Fence from parseFile.
        return (Fence) region.getCurrentFence();
    }

    public void endSession(boolean counted) {
        if (counted) {
            // Calls with counted false change nothing and log nothing.
            sessionCount++;
            Logger.info("fencelocator", "session end:" + sessionCount);
        }
    }

    public static class Fence extends GeoFence {
        public String fenceId;
        public String reportInfo;
        public boolean whitelisted;
        public String area;
        public String params;

        public Fence(double minLat, double maxLat, double minLon, double maxLon) {
            super(minLat, maxLat, minLon, maxLon);
        }
    }
}
