/*
 * Gives lazy access to the key-value store that keeps gateway limit strategies, plus URL helpers
 * that build the strategy keys. The store name differs between the main process and other
 * processes, so each kind of process keeps its own strategies. getHost and getHostAndPath return
 * an empty string for malformed URLs, and callers treat that as no key.
 */
package app.location.gateway;

import java.net.URL;
import java.util.Set;

import app.device.AppContext;
import app.log.Logger;
import app.scene.DataReporter;
import app.storage.KeyValueStore;

public class GatewayPrefs {

    public static final String STRATEGY_KEY_PREFIX = "GATEWAY_STRATEGY_";

    public static KeyValueStore prefs;

    public static Set<String> getAllKeys() {
        return getPrefs().getAll().keySet();
    }

    public static KeyValueStore getPrefs() {
        if (prefs == null) {
            // Resolved once per process and then reused from prefs.
            prefs = AppContext.storeFactory.getStore(DataReporter.isMainProcess() ? "sp_gateway_setting_main" : "sp_gateway_setting");
        }
        return prefs;
    }

    public static String getString(String key, String def) {
        return getPrefs().getString(key, def);
    }

    public static String getHost(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost();
        } catch (Exception e) {
            Logger.exception(e);
            return "";
        }
    }

    /**
     * 从urlString获取host 与 path信息
     */
    public static String getHostAndPath(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost() + url.getPath();
        } catch (Exception e) {
            Logger.exception(e);
            return "";
        }
    }

    public static void remove(String key) {
        getPrefs().remove(key);
    }

    public static void putString(String key, String value) {
        // Each write is followed by apply on the store.
        getPrefs().putString(key, value);
        getPrefs().apply();
    }


}
