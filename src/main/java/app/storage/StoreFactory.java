package app.storage;

import android.content.Context;

import app.device.AppContext;

/**
 * Opens the SDK's key-value stores by name, each a private SharedPreferences file of the
 * application context.
 */
public class StoreFactory {

    public KeyValueStore getStore(String name) {
        return new SharedPreferencesStore(AppContext.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }
}
