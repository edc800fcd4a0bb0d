package app.prefs;

import app.device.AppContext;
import app.storage.KeyValueStore;

/**
 * The SDK's own settings, kept in one key-value store on the device.
 */
public class Preferences {
    public static final String STORE_NAME = "sp_preferences";

    public static String getString(String key, String def) {
        return AppContext.storeFactory.getStore(STORE_NAME).getString(key, def);
    }

    public static void putString(String key, String value) {
        KeyValueStore store = AppContext.storeFactory.getStore(STORE_NAME);
        store.putString(key, value);
        store.apply();
    }
}
