/*
 * Answers a plugin host's queries from Android device state: free space on external and internal
 * storage, the storage mount state, battery level, clocks, the native library directory and the
 * primary CPU ABI. It also copies bundled assets to disk and builds dex class loaders for plugins.
 * It keeps one broadcast receiver per plugin in a concurrent map that register fills and
 * unregister empties, and each receiver forwards a matching broadcast's action and selected extras
 * to its plugin. Several methods catch errors and return a fallback value instead of throwing.
 */
package platform.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.device.AppContext;
import app.net.StreamUtils;
import app.net.StringUtils;
import app.log.Logger;
import plugin.runtime.PluginHost;
import plugin.runtime.PluginInfo;

public class PhonePlatformStatus implements PluginHost {
    /**
     * Free bytes are the block size times the available blocks; for example, 4096-byte blocks with
     * 1000 free give 4,096,000. Any exception, including one from a null dir, yields 0.
     */
    public static long getAvailableBytes(File dir) {
        try {
            StatFs fs = new StatFs(dir.getAbsolutePath());
            return fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Copies the asset at host to rootPath. If list() returns entries, host is a directory:
     * rootPath is created and each entry is copied recursively. Otherwise host is opened as a file
     * and replaces any file at rootPath. Returns false for empty arguments, an empty asset, an entry
     * that fails to copy or any exception.
     */
    @Override
    public boolean verify(String host, String rootPath) {
        try {
            if (StringUtils.isEmpty(host) || StringUtils.isEmpty(rootPath)) {

                return false;
            }

            String[] assets = AppContext.appContext.getAssets().list(host);
            String splitString = File.separator;
            // An empty listing means host is a file or does not exist; a missing asset makes open
            // throw, and the catch returns false.
            if (assets == null || assets.length <= 0) {
                try (InputStream in = AppContext.appContext.getAssets().open(host)) {
                    if (in == null || in.available() <= 0) {

                        return false;
                    } else {
                        File file = new File(rootPath);
                        if (file.exists())
                            file.delete();
                        StreamUtils.copy(in, new FileOutputStream(file));
                    }
                }
            } else {
                File f = new File(rootPath);
                if (!f.exists() && !f.mkdirs()) {

                    return false;
                }
                boolean copied = true;
                for (String asset : assets) {
                    // The compound &= still calls verify for every entry after a failure, so the
                    // remaining entries are copied and the result is false if any one failed.
                    copied &= verify(host + splitString + asset, rootPath + splitString + asset);
                }
                return copied;
            }
            return true;
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    @Override
    public long getStartTime() {
        // Free bytes of the app's external files directory, or 0 when external storage is not
        // mounted.
        return isReady() ? getAvailableBytes(AppContext.appContext.getExternalFilesDir(null)) : 0;
    }

    @Override
    public long getElapsed() {
        // Milliseconds since boot, including deep sleep and unaffected by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void setDeadline(long deadline) {

    }

    @Override
    public long getLimit() {
        // Free bytes on the volume that holds the internal files directory.
        return getAvailableBytes(AppContext.appContext.getFilesDir());
    }

    @Override
    public void setTimeout(long timeout) {

    }

    @Override
    public boolean isReady() {
        // True only for MEDIA_MOUNTED; a read-only, removed or unmounted state gives false.
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unregisters and forgets the receiver that register attached for this plugin. Does nothing
     * if none is stored. If unregistering throws, the error is logged and the map entry is kept.
     */
    @Override
    public void unregister(PluginInfo pluginInfo) {
        try {
            BroadcastReceiver receiver = receivers.get(pluginInfo);
            if (receiver != null) {
                AppContext.appContext.unregisterReceiver(receiver);
            }
            receivers.remove(pluginInfo);
        } catch (Throwable e) {
            Logger.error("PhonePlatformStatus", e);
        }
    }

    @Override
    public int getState() {
        // Battery level as a percentage; it stays -1 if getting the service or reading the
        // property throws.
        int battery = -1;
        try {
            BatteryManager batteryManager = (BatteryManager) AppContext.appContext.getSystemService(Context.BATTERY_SERVICE);
            battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } catch (Throwable e) {
            Logger.error(e);
        }
        return battery;
    }

    @Override
    public long getUptime() {
        // Wall-clock milliseconds since the epoch, which can jump when the device clock is
        // changed.
        return System.currentTimeMillis();
    }

    @Override
    public String getHostName() {
        return AppContext.appContext.getApplicationInfo().nativeLibraryDir;
    }

    @Override
    public ClassLoader getClassLoader() {
        return AppContext.appContext.getClassLoader();
    }

    @Override
    public ClassLoader loadPlugin(String name, String code, String lib, ClassLoader parent) {
        // The arguments map in order to the dex path, the optimized directory, the library search
        // path and the parent loader.
        return new DexClassLoader(name, code, lib, parent);
    }

    /**
     * Holds at most one receiver per plugin. Entries are added by register and removed by
     * unregister.
     */
    public Map<PluginInfo, BroadcastReceiver> receivers = new ConcurrentHashMap<PluginInfo, BroadcastReceiver>();

    @Override
    public void register(final PluginInfo pluginInfo) {
        try {
            if (pluginInfo == null) return;
            // A plugin already in the map is skipped, so repeated calls register only one
            // receiver.
            BroadcastReceiver receiver = receivers.get(pluginInfo);
            if (receiver != null) {
                return;
            }
            IntentFilter intentFilter = new IntentFilter();
            String token = pluginInfo.getToken();
            // With an empty token the filter holds no action and matches no broadcast.
            if (!StringUtils.isEmpty(token)) {
                intentFilter.addAction(token);
            }
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (pluginInfo == null) return;
                        // Each extra is read only when its key from pluginInfo is non-empty;
                        // otherwise, or when the intent lacks it, name is null, start is 0 and
                        // state is false.
                        String name = StringUtils.isEmpty(pluginInfo.getChannel()) ? null : intent.getStringExtra(pluginInfo.getChannel());
                        long start = StringUtils.isEmpty(pluginInfo.getSecret()) ? 0 : intent.getLongExtra(pluginInfo.getSecret(), 0);
                        boolean state = StringUtils.isEmpty(pluginInfo.getVersion()) ? false : intent.getBooleanExtra(pluginInfo.getVersion(), false);
                        pluginInfo.report(intent.getAction(), name, start, state);
                    } catch (Exception e) {
                        Logger.error("PhonePlatformStatus", e);
                    }
                }
            };
            // The entry is stored before registering. If registration fails, later calls still
            // return early until unregister removes the entry.
            receivers.put(pluginInfo, receiver);
            // From UPSIDE_DOWN_CAKE on, the platform requires an explicit exported flag for such
            // receivers; pluginInfo.getName() is the permission a sender must hold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                AppContext.appContext.registerReceiver(receiver, intentFilter, pluginInfo.getName(), null, Context.RECEIVER_EXPORTED);
            } else {
                AppContext.appContext.registerReceiver(receiver, intentFilter, pluginInfo.getName(), null);
            }
        } catch (Throwable e) {
            Logger.error("PhonePlatformStatus", e);
        }
    }

    /**
     * Cache for the primary CPU ABI; "unknow" marks it as not yet read.
     */
    public static String cpuAbi = "unknow";

    @Override
    public String getRootPath() {
        // The hidden primaryCpuAbi field is read by reflection. After a failure the value stays
        // "unknow" and the next call tries again, while a null field value is cached and returned
        // as null.
        if ("unknow".equals(cpuAbi)) {
            try {
                ApplicationInfo info = AppContext.appContext.getApplicationInfo();
                Field field = ApplicationInfo.class.getDeclaredField("primaryCpuAbi");
                field.setAccessible(true);
                cpuAbi = (String) field.get(info);
            } catch (Throwable e) {
                Logger.warn("PhonePlatformStatus", "get cpu type error ", e);
            }
        }
        return cpuAbi;
    }
}
