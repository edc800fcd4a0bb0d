package com.amap.location.support.util;

import app.config.ConfigProvider;
import app.log.Logger;
import app.stats.StatsReporter;

/**
 * Cloud-config lookups and the SDK's named events.
 */
public class CloudSdkUtils {

    /** The cloud config's string under key, or def. */
    public static String getString(String key, String def) {
        return ConfigProvider.ConfigStore.getInstance().getString(key, def);
    }

    /** Writes one event under key to the statistics log. */
    public static void logEvent(String key) {
        Logger.info(StatsReporter.TAG, key);
    }
}
