package com.amap.location.support.util;

import java.util.HashMap;
import java.util.Map;

import app.config.ConfigProvider;

/**
 * Cloud-config lookups and the SDK's named counters.
 */
public class CloudSdkUtils {
    public static final Map<String, Integer> counts = new HashMap<>();

    /** The cloud config's string under key, or def. */
    public static String c(String key, String def) {
        return ConfigProvider.ConfigStore.getInstance().getString(key, def);
    }

    /** Counts one more event under key. */
    public static synchronized void b(String key) {
        counts.merge(key, 1, Integer::sum);
    }
}
