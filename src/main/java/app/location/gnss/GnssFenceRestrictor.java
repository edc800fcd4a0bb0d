/*
 * Filters GNSS fixes against cloud-loaded pairs of bounding boxes: a GNSS box and a paired network
 * box. start() reads the restrictor config and, if it is enabled, builds a FenceLoader whose
 * parseFile refills the parallel fences and networkFences lists under the write lock and sets
 * ready. checkFence passes each fix to the loader. Under the read lock it looks for GNSS boxes
 * that contain the fix, requests a non-continuous network fix when none is recent, and returns 1
 * only if the last network fix lies in the paired network box. A single shared instance comes from
 * getInstance(). lastLocation, lastUpdateTime and requested are shared between checkFence and the
 * network callback.
 */
package app.location.gnss;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;

import app.config.ConfigProvider;

import app.device.AppContext;

import app.header.HeaderConfig;

import listener.ListenerWrapper;

import app.log.Logger;

import app.net.FileUtils;
import app.net.StringUtils;

import app.fence.FenceLoader;
import app.fence.GeoFence;

import app.stats.StatsReporter;

import handler.LooperHandle;

import android.util.Base64;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 算法限制和网络限制
 */
public class GnssFenceRestrictor {

    // 界址
    public static volatile GnssFenceRestrictor instance;
    /**
     * Guards only the creation of the singleton.
     */
    public static Object lock = new Object();
    /**
     * Parallel to networkFences: index k in one list pairs with index k in the other, and
     * parseFile adds to both together.
     */
    public List<FenceBounds> fences;
    public List<FenceBounds> networkFences;
    /**
     * Set by parseFile and cleared by start(). checkFence returns 2 while it is false.
     */
    public volatile boolean ready = false;
    public final ReentrantReadWriteLock fenceLock;
    public LooperHandle looper;

    // 网络
    public ListenerWrapper networkCallback;
    /**
     * Holds the newest correct network fix. lastUpdateTime uses currentTimeMillis, and its age is
     * compared against 30000 ms.
     */
    public AmapLocation lastLocation = null;
    public long lastUpdateTime;
    /**
     * True while networkCallback is registered by checkFence; stopRequest clears it.
     */
    public boolean requested;

    public FenceLoader fenceLoader;
    /**
     * Read from the config key "enable". It stays false until start() sets it, so checkFence
     * returns 2 until then.
     */
    public boolean enabled;
    public String url;

    public GnssFenceRestrictor() {
        fences = new ArrayList<>();
        networkFences = new ArrayList<>();
        fenceLock = new ReentrantReadWriteLock();
        url = "https://gnss-service.example/gnss-2fence";
        // Records only correct fixes. Its interval and continuity are set in start().
        networkCallback = new ListenerWrapper(8) {

            @Override
            public void onNetworkLocation(AmapLocationNetwork location, AmapFps amapFps) {
                if (location != null && location.isCorrect()) {
                    lastLocation = location;
                    lastUpdateTime = AppContext.MonotonicClock.currentTimeMillis();
                }
            }

        };
    }

    /*
     * 获取单例
     * @param 无
     * @return 单例
     */
    public static GnssFenceRestrictor getInstance() {
        // Double-checked locking. It relies on instance being volatile, so a second thread never
        // sees a partly built object.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GnssFenceRestrictor();
                }
            }
        }

        return instance;
    }

    /*
     * 限制监测
     * @param: 位置结果
     * @return: 状态码
     */
    public int checkFence(AmapLocation loc) {
        if (!enabled) {
            return 2;
        }

        // The loader receives every fix before the ready check, so it still sees fixes while no
        // fences are loaded.
        if (fenceLoader != null) {
            fenceLoader.onLocationChanged(loc);
        }

        if (!ready || loc == null) {
            // 界址未更新
            return 2;
        }

        try {
            // 搜索界址
            fenceLock.readLock().lock();

            // Each GNSS box that contains the fix is tried in order. A box whose network box
            // misses lets the scan go on. The finally block unlocks even on the early returns.
            for (int k = 0; k < fences.size(); k++) {
                FenceBounds fb = fences.get(k);
                if (fb.contains(loc.getLatitude(), loc.getLongitude())) {
                    // 网络位置更新失败，请求网络定位结果
                    if (lastLocation == null
                            || AppContext.MonotonicClock.currentTimeMillis() - lastUpdateTime >= 30000) {
                        // The network fix is stale when there is none or its age is at least 30000
                        // ms; for example, an update at 100000 checked at 130000 is stale. The
                        // first stale call registers and returns 3. Later stale calls only log the
                        // age in seconds.
                        if (!requested) {
                            requested = true;
                            Logger.info("gnssres", "gps in fence request network");
                            AppContext.networkLocator.requestUpdates(networkCallback, false, looper);
                            return 3;
                        } else {
                            Logger.info("gnssres", "network unavailable:"
                                    + (AppContext.MonotonicClock.currentTimeMillis() - lastUpdateTime) / 1000);
                            return 3;
                        }
                    }

                    // The size guard keeps k inside networkFences. A match reports md5Id under
                    // event 100771.
                    if (networkFences.size() > k &&
                            networkFences.get(k)
                                    .contains(lastLocation.getLatitude(), lastLocation.getLongitude())) {
                        StatsReporter.report(100771,
                                networkFences.get(k).md5Id.getBytes());
                        return 1;
                    }
                }
            }
        } finally {
            fenceLock.readLock().unlock();
        }

        // Reached only when no pair matched. The network request is removed; the stale-fix returns
        // above keep it registered.
        stopRequest();
        return 2;
    }

    /*
     * 启动，更新GNSS eph界址
     * @param: config: 采集线程
     * @return: 无
     */
    public void start(LooperHandle config, boolean scanning) {
        // When not scanning, nothing changes, including enabled and the loader.
        if (!scanning) {
            return;
        }

        try {
            // A config failure is logged and setup continues with enabled and url unchanged.
            JSONObject rjson = ConfigProvider.ConfigStore.getInstance().getJson(
                    "restrictor", new JSONObject());
            enabled = rjson.optBoolean("enable", false);

            if (!enabled) {
                Logger.info("110153", "cloud enable is close");
                return;
            }

            url = rjson.optString("url", url);
        } catch (Exception e) {
            Logger.error(e);
        }

        looper = config;
        // The restrictor asks for one non-continuous network update at a 20000 ms interval. This
        // differs from the checker's 3000 ms continuous updates.
        networkCallback.setInterval(20000);
        networkCallback.setContinuous(false);
        // Fences count only after the new loader parses a file.
        ready = false;

        String path = FileUtils.baseDir + "/fences/restrictor";
        // Each start() replaces the loader. Files live under baseDir/fences/restrictor.
        fenceLoader = new FenceLoader("GnssRestrictor", path, looper) {

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public boolean isLocationBased() {
                return true;
            }

            @Override
            public void parseFile(File file, AmapLocation loc) {
                if (file == null) {
                    StatsReporter.reportImmediately(110153, "file is null".getBytes());
                    return;
                }

                String json = FileUtils.readString(file);

                if (StringUtils.isEmpty(json)) {
                    Logger.info("110153", "file read is null");
                    return;
                }

                // Each array element holds base64 "gps" and "net" bounds and an "md5id". A failing
                // element is logged and skipped without dropping the rest. The file's fences replace
                // those of an earlier load, under the write lock that checkFence reads under.
                fenceLock.writeLock().lock();
                try {
                    JSONArray ja = new JSONArray(json);
                    // Both lists are cleared together, which keeps their indexes aligned during
                    // the refill.
                    fences.clear();
                    networkFences.clear();
                    for (int k = 0; k < ja.length(); k++) {
                        try {
                            JSONObject each = (JSONObject) ja.get(k);
                            FenceBounds fb = FenceBounds.parseBounds(each.optString("gps", null));
                            FenceBounds fnet = FenceBounds.parseBounds(each.optString("net", null));
                            fnet.md5Id = each.optString("md5id", "");

                            // Reaching this point means the net box parsed, since md5Id was just
                            // set on it. The pair is kept only when the gps box parsed too.
                            if (fb != null) {
                                fences.add(fb);
                                networkFences.add(fnet);
                            }
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    // Needs at least one pair and lists of equal length.
                    if (fences.size() > 0 && fences.size() == networkFences.size()) {
                        ready = true;
                    }

                    Logger.info("110153", "is ready: " + ready + "," + fences.size()
                            + "," + HeaderConfig.getDic());
                } catch (Exception e) {
                    Logger.error(e);
                } finally {
                    fenceLock.writeLock().unlock();
                }
            }
        };
    }

    public final void stopRequest() {
        if (requested) {
            AppContext.networkLocator.removeUpdates(networkCallback);
            Logger.info("gnssres", "removeUpdatesGnssRestrictor");
        }

        requested = false;
    }

    /**
     * A GeoFence box plus the md5Id that checkFence reports.
     */
    public static class FenceBounds extends GeoFence {
        public String md5Id;

        public FenceBounds(double minLat, double maxLat, double minLon, double maxLon) {
            super(minLat, maxLat, minLon, maxLon);
            md5Id = "";
        }

        public static FenceBounds parse(String s) {
            return parseBounds(s);
        }

        public static FenceBounds parseBounds(String s) {
            if (StringUtils.isEmpty(s)) {
                return null;
            }

            try {
                // Flag 2 is Base64.NO_WRAP. The text is decoded with the platform default charset.
                byte[] buf = Base64.decode(s, 2);
                String ss = new String(buf);

                // The decoded order is minLat, minLon, maxLat, maxLon, reordered for the
                // constructor. For example, "30,120,31,121" gives a latitude range of 30 to 31 and
                // a longitude range of 120 to 121. Fields after the fourth are ignored. Fewer
                // fields, or any parse error, give null.
                String[] sp = ss.split(",");
                if (sp.length >= 4) {
                    double minLat = Double.parseDouble(sp[0].trim());
                    double minLon = Double.parseDouble(sp[1].trim());
                    double maxLat = Double.parseDouble(sp[2].trim());
                    double maxLon = Double.parseDouble(sp[3].trim());
                    return new FenceBounds(minLat, maxLat, minLon, maxLon);
                }
            } catch (Exception e) {
                Logger.error(e);
            }

            return null;
        }
    }
}
