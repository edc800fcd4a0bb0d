/*
 * Creates, from the "specific" config block, a manager that loads fence files and splits the
 * fences into numbered groups. It starts or stops each group's locators as the device enters or
 * leaves a fence. create reads the config and registers indoor providers before constructing; the
 * constructor wires a FenceFileLoader and a SpecificLocationCallback. Locations from
 * onLocationChanged, and fresh ones replayed by startFence, go through updateLocation. It feeds
 * the file loader and asks each group's FenceLoader whether the point entered or left a fence.
 * loadFence parses a fence file, keeps the 20 nearest fences per group and creates groups on first
 * sight. fenceGroups, running and lastLocation are shared by these paths; the synchronized methods
 * and block guard the map.
 */
package app.fence;

import com.amap.location.fusion.original.specific.LocatorManager;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.location.LocatorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.header.HeaderConfig;
import app.iod.LocationManager;
import app.net.DeviceSupport;
import app.net.FileUtils;
import app.net.StringUtils;

import loader.FenceLoader;
import loader.FileLoaderBase;

import location.indoor.BlueIndoorProvider;
import location.indoor.FusionIndoorProvider;
import location.indoor.WifiIndoorProvider;

import handler.LooperHandle;

import cache.LocatorCache;

import org.json.JSONObject;

import locator.FenceCallback;
import locator.Locator;
import locator.LocatorHolder;
import locator.LocationTimeoutCallback;

import base.FenceManager;

import app.log.Logger;

import app.device.AppContext;

import app.config.ConfigProvider;

public class SpecificFenceManager extends FenceManager {
    // when set, a local fence file replaces the downloaded one
    public static boolean useLocalFile = false;
    /**
     * Static and created lazily in create, so every instance shares the same cache.
     */
    public static LocatorCache<LocatorHolder> indoorLocatorCache;
    public String cloudUrl;
    public SpecificLocationCallback locationCallback;
    /**
     * Updated by each non-null location in updateLocation; loadFence measures fence distances from
     * it.
     */
    public volatile AmapLocation lastLocation;
    public final LooperHandle looper;
    /**
     * Stays 0 until a loadFence finishes without exception, and is set again after each such load.
     */
    public long lastLoadTime;
    /**
     * Keyed by fence group id. Groups are added in loadFence and never removed; a group missing
     * from a newer file gets an empty fence list instead.
     */
    public final Map<Integer, FenceGroup> fenceGroups;
    public final FenceFileLoader fileLoader;
    /**
     * Set by startFence and cleared by stopFence; onLocationChanged and result reporting both
     * check it.
     */
    public boolean running;

    public static SpecificFenceManager create(LooperHandle looper) {
        SpecificFenceManager manager = null;
        long time = -1L;
        JSONObject object = null;
        try {
            // A missing "specific" block yields an empty object, so enable is false and create
            // returns null.
            object = ConfigProvider.ConfigStore.getInstance().getJson("specific", new JSONObject());
            boolean enable = object.optBoolean("enable", false);
            String cloud = object.optString("url", "");
            // Only a url ending in "/" gets a suffix chosen by the DeviceSupport checks. For
            // example, ".../fence/" becomes ".../fence/other" when neither check matches.
            if (!StringUtils.isEmpty(cloud) && cloud.endsWith("/")) {
                if (DeviceSupport.isHonor()) {
                    cloud = cloud + "honor";
                } else if (DeviceSupport.isHuawei()) {
                    cloud = cloud + "hw";
                } else {
                    cloud = cloud + "other";
                }
            }
            boolean useCity = object.optBoolean("city", false);
            if (enable) {
                String plugin = object.optString("locator", "");
                // The plugin string holds ids wrapped in underscores. For "_2_5_", locator "2" is
                // kept and provider "5" is registered, while "3" and "6" are not.
                if (!plugin.contains("_2_")) {
                    LocatorFactory.getInstance().remove("2");
                    useLocalFile = false;
                }
                if (plugin.contains("_3_")) {
                    LocatorFactory.getInstance().put("3", BlueIndoorProvider.class);
                }
                if (plugin.contains("_5_")) {
                    LocatorFactory.getInstance().put("5", WifiIndoorProvider.class);
                }
                if (plugin.contains("_6_")) {
                    LocatorFactory.getInstance().put("6", FusionIndoorProvider.class);
                }
                try {
                    long start = AppContext.MonotonicClock.getElapsedTime();
                    // The cost is measured only when a holder is found and released; otherwise
                    // time stays -1 in the log below.
                    if (indoorLocatorCache == null) {
                        indoorLocatorCache = new LocatorCache<>("locator");
                    }
                    LocatorHolder holder = indoorLocatorCache.get("indoor");
                    if (holder != null) {
                        holder.release();
                        time = AppContext.MonotonicClock.getElapsedTime() - start;
                    }
                } catch (Throwable th) {
                    Logger.error("SpecificFenceManager", th);
                }
                // Construction is the last step of the try, so a disabled config or any exception
                // makes create return null.
                manager = new SpecificFenceManager(cloud, useCity, looper);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // Logged on every call, including disabled and failed ones, with the raw config or "null".
        StringBuilder sb = new StringBuilder("init, plugin cost:");
        sb.append(time);
        sb.append(",cloud:");
        sb.append(object == null ? "null" : object.toString());
        sb.append(", dic:");
        sb.append(HeaderConfig.getChannelDic());
        Logger.info("SpecificFenceManager", sb.toString());
        return manager;
    }

    /**
     * An empty url keeps the built-in default. Fence files are kept under baseDir + "/specific".
     */
    public SpecificFenceManager(String url, boolean useCity, LooperHandle looper) {
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.baseDir);
        sb.append("/specific");
        String path = sb.toString();
        this.cloudUrl = "http://fence-data.example/specific-fence_v3/";
        if (!StringUtils.isEmpty(url)) {
            this.cloudUrl = url;
        }
        this.looper = looper;
        this.fenceGroups = new HashMap<>();
        this.fileLoader = new FenceFileLoader("specific", path, looper, useCity);
        this.locationCallback = new SpecificLocationCallback(looper);
    }

    @Override public boolean isRunning() {
        return this.running;
    }

    @Override public synchronized void startFence() {
        Logger.info("SpecificFenceManager", "req spe loc");
        // Replays the last location only if it is younger than 20000 ms. resetLoaders is true, so
        // each group's loader re-evaluates it. This runs before running is set, because
        // updateLocation does not check running.
        if (this.lastLocation != null && AppContext.MonotonicClock.getCurrentTime() - this.lastLocation.getLocationUtcTime() < 20000L) {
            updateLocation(this.lastLocation, true);
        }
        this.running = true;
    }

    @Override public synchronized void stopFence() {
        Logger.info("SpecificFenceManager", "remove spe loc");
        this.running = false;
        // Groups and their fences are kept, so a later startFence resumes with the same data.
        for (FenceGroup group : this.fenceGroups.values()) {
            group.loader.stop();
            group.locationManager.stopAll();
        }
    }

    @Override public synchronized void onLocationChanged(AmapLocation amapLocation) {
        if (!isRunning()) {
            return;
        }
        updateLocation(amapLocation, false);
        // A zero lastLoadTime means no load has finished yet, so no reload is forced. Example: a
        // load at time t and a location at t + 600001 forces a reload.
        if (this.lastLoadTime > 0 && AppContext.MonotonicClock.getCurrentTime() - this.lastLoadTime > 600000L) {
            Logger.debug("SpecificFenceManager", "force load fence");
            this.fileLoader.load();
        }
        return;
    }

    public final void updateLocation(AmapLocation amapLocation, boolean resetLoaders) {
        // Null locations change nothing, including lastLocation.
        if (amapLocation != null) {
            this.lastLocation = amapLocation;
            this.fileLoader.onLocation(amapLocation);
            for (FenceGroup fenceGroup : this.fenceGroups.values()) {
                if (resetLoaders) {
                    // Reset happens before locate, so with resetLoaders set each loader judges
                    // this location afresh.
                    fenceGroup.loader.reset();
                }
                // state 2: entered a fence, state 5: left it
                int locate = fenceGroup.loader.locate(amapLocation.getLatitude(), amapLocation.getLongitude());
                // A state-2 result with a null current fence is only logged; that group's locators
                // stay as they were.
                if (locate == 2) {
                    Fence currentFence = (Fence) fenceGroup.loader.getCurrentFence();
                    if (currentFence != null) {
                        // The flag is global: any group's entry sets it and any group's exit
                        // clears it, even while another group is still inside.
                        LocationManager.getInstance().setInFence(true);
                        StringBuilder sb = new StringBuilder();
                        sb.append(fenceGroup.id);
                        sb.append(" come in fence:");
                        sb.append(currentFence.poiId);
                        sb.append("#");
                        sb.append(currentFence.entries);
                        Logger.info("SpecificFenceManager", sb.toString());
                        // setFence stops the group's previous locators before starting those of
                        // the new fence.
                        fenceGroup.locationManager.setFence(currentFence);
                    } else {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(fenceGroup.id);
                        sb2.append(" come in fence?");
                        Logger.debug("SpecificFenceManager", sb2.toString());
                    }
                }
                if (locate == 5) {
                    LocationManager.getInstance().setInFence(false);
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append(fenceGroup.id);
                    sb3.append(" come out of fence");
                    Logger.info("SpecificFenceManager", sb3.toString());
                    fenceGroup.locationManager.stopAll();
                }
            }
        }
    }

    @Override public void onForeground() {
        // Also fires when nothing has been loaded yet, since lastLoadTime is then 0. Example: a
        // last load at t and foregrounding at t + 25000 reloads.
        if (AppContext.MonotonicClock.getCurrentTime() - this.lastLoadTime > 20000L) {
            Logger.debug("SpecificFenceManager", "foregroud notice load fence");
            this.fileLoader.load();
        }
        Locator locator = LocatorManager.getInstance().get("2");
        // Locator "2" is refreshed only when it exists, is running and is not marked specific.
        if (locator != null && !locator.isSpecific() && locator.isRunning()) {
            locator.refresh();
        }
    }

    @Override public void onNetworkChanged(boolean connected) {
    }

    @Override public void onScreenChanged(boolean screenOn) {
    }

    @Override public void onInit() {
    }

    @Override public void release() {
        stop();
    }

    @Override public void onDestroy() {
    }

    public class SpecificLocationCallback extends LocationTimeoutCallback {
        public SpecificLocationCallback(LooperHandle looper) {
            super(3000L, looper);
        }

        @Override public void onFenceLocation(AmapLocation amapLocation) {
            // Results arriving after stopFence are dropped because running is false.
            if (SpecificFenceManager.this.isRunning() && amapLocation != null) {
                SpecificFenceManager.this.reportLocation(amapLocation);
            }
        }

        @Override public void onFenceIgnored(AmapLocation amapLocation) {
        }

        @Override public void onFenceTimeout() {
        }
    }

    public class FenceGroup {
        public final int id;
        public final PriorityLocationManager locationManager;
        public final FenceLoader loader;

        public FenceGroup(int id) {
            this.id = id;
            // The name is derived from the group id, so each group's loader is distinct, for
            // example "specific_4".
            this.loader = new FenceLoader("specific_" + id, 2, 3);
            // Group results reach the listener through a FenceCallback tagged with the group id,
            // which forwards to the shared locationCallback.
            this.locationManager = new PriorityLocationManager(this.loader, new FenceCallback(id, SpecificFenceManager.this.locationCallback), SpecificFenceManager.this.looper);
        }
    }

    public class FenceFileLoader extends FileLoaderBase {
        public boolean useCity;

        public FenceFileLoader(String name, String path, LooperHandle looper, boolean useCity) {
            super(name, path, looper);
            this.useCity = useCity;
        }

        @Override public String getUrl() {
            // Read on each call, so it returns the current cloudUrl.
            return SpecificFenceManager.this.cloudUrl;
        }

        @Override public boolean isCityEnabled() {
            return this.useCity;
        }

        @Override public void loadFence(File file, AmapLocation amapLocation) {
            File localFile;
            try {
                // With the override on, "sdcard/specific_fence.txt" is tried first, then the copy
                // in cacheDir. If neither exists, the given file is used.
                if (SpecificFenceManager.useLocalFile) {
                    localFile = new File("sdcard", "specific_fence.txt");
                    if (!localFile.exists()) {
                        localFile = new File(FileUtils.cacheDir, "specific_fence.txt");
                    }
                    if (localFile.exists()) {
                        file = localFile;
                    }
                }
                List<String> lines = FileUtils.readLines(file);
                Map<Integer, List<Fence>> fenceMap = new HashMap<>();
                // If no location has been seen yet, this throws and the catch below logs it. The
                // groups and lastLoadTime then stay unchanged.
                double latitude = SpecificFenceManager.this.lastLocation.getLatitude();
                double longitude = SpecificFenceManager.this.lastLocation.getLongitude();
                // Unparsable lines are skipped, and only the first one is logged per load.
                boolean errorRecorded = false;
                for (String line : lines) {
                    Fence fence = Fence.parse(line);
                    if (fence != null) {
                        fence.calcDistance(latitude, longitude);
                        List<Fence> list = fenceMap.get(fence.groupId);
                        if (list == null) {
                            list = new ArrayList<>();
                            fenceMap.put(fence.groupId, list);
                        }
                        list.add(fence);
                    } else if (!errorRecorded) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("load error:");
                        sb.append(line);
                        Logger.warn("SpecificFenceManager", sb.toString());
                        errorRecorded = true;
                    }
                }
                // Locks the manager so the map changes cannot interleave with the synchronized
                // updateLocation and stopFence.
                synchronized (SpecificFenceManager.this) {
                    // keep only the nearest fences of each group
                    for (int id : fenceMap.keySet()) {
                        List<Fence> fences = fenceMap.get(id);
                        Collections.sort(fences);
                        // Example: a group with 35 parsed fences keeps its first 20 after sorting,
                        // and a group with 7 keeps all 7.
                        int max = Math.min(20, fences.size());
                        FenceGroup group = SpecificFenceManager.this.fenceGroups.get(id);
                        if (group == null) {
                            group = new FenceGroup(id);
                            SpecificFenceManager.this.fenceGroups.put(Integer.valueOf(id), group);
                        }
                        List<Fence> maxFences = fences.subList(0, max);
                        group.loader.setFences(maxFences);
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(id);
                        sb2.append(" fence load over:");
                        sb2.append(maxFences.size());
                        Logger.debug("SpecificFenceManager", sb2.toString());
                    }
                    // Groups absent from this file get an empty list, so they stop matching but
                    // remain in the map.
                    for (int id2 : SpecificFenceManager.this.fenceGroups.keySet()) {
                        if (fenceMap.get(Integer.valueOf(id2)) == null) {
                            FenceGroup emptyGroup = SpecificFenceManager.this.fenceGroups.get(id2);
                            emptyGroup.loader.setFences(Collections.emptyList());
                        }
                    }
                }
                // Set only after the whole file has been applied, so an exception leaves the
                // previous load time in place.
                SpecificFenceManager.this.lastLoadTime = AppContext.MonotonicClock.getCurrentTime();
            } catch (Exception e) {
                Logger.error("SpecificFenceManager", e);
            }
        }
    }
}
