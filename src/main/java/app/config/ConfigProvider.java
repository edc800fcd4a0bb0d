/*
 * Holds the cloud configuration and tells registered tasks when it changes. ConfigStore is a
 * lazily built singleton that loads the saved JSON on first use and saves it again on each
 * setConfig. The provider keeps tasks and handlers as parallel lists filled together under its
 * lock, so index i of one belongs to index i of the other. update stores first and only then posts
 * onRun, so each task reads the new values.
 */
package app.config;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.storage.KeyValueStore;
import handler.LooperHandle;

/**
 * The cloud configuration: one JSON object held on the device. update() replaces and keeps it,
 * then runs every registered EventTask on its own looper.
 */
public class ConfigProvider {
    public static final String STORE_NAME = "sp_cloud_config";
    public static final String KEY_CONFIG = "config";

    public static final ConfigProvider instance = new ConfigProvider();

    public final List<EventTask> tasks = new ArrayList<>();
    public final List<Handler> handlers = new ArrayList<>();

    public static ConfigProvider getInstance() {
        return instance;
    }

    public synchronized void registerTask(final EventTask task, LooperHandle looper) {
        // The LooperHandle must wrap an android Looper, or this cast fails.
        Handler handler = new Handler((Looper) looper.getLooperObject());
        tasks.add(task);
        handlers.add(handler);
        // Posting onStart and onRun in one runnable keeps onStart ahead of the first onRun, both
        // on the task's looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.onStart();
                task.onRun();
            }
        });
    }

    public synchronized void update(JSONObject config) {
        ConfigStore.getInstance().setConfig(config);
        // Only tasks registered before this call are posted; a later one gets its first onRun at
        // registration.
        for (int i = 0; i < tasks.size(); i++) {
            final EventTask task = tasks.get(i);
            handlers.get(i).post(new Runnable() {
                @Override
                public void run() {
                    task.onRun();
                }
            });
        }
    }

    /**
     * Typed reads of the held configuration; a missing key, or a value that does not read as the
     * type, gives the caller's default.
     */
    public static class ConfigStore {
        public static volatile ConfigStore instance;

        public final KeyValueStore store;
        public volatile JSONObject config;

        public ConfigStore(KeyValueStore store) {
            this.store = store;
            try {
                // Nothing saved yet reads as "{}", and saved text that fails to parse also falls
                // back to an empty object.
                config = new JSONObject(store.getString(KEY_CONFIG, "{}"));
            } catch (JSONException e) {
                config = new JSONObject();
            }
        }

        public static ConfigStore getInstance() {
            // Double-checked locking: the volatile field makes a fully built store visible to
            // threads that skip the lock.
            if (instance == null) {
                synchronized (ConfigStore.class) {
                    if (instance == null) {
                        instance = new ConfigStore(AppContext.storeFactory.getStore(STORE_NAME));
                    }
                }
            }
            return instance;
        }

        public void setConfig(JSONObject config) {
            // The volatile field is swapped before saving, so readers on any thread see the new
            // object at once.
            this.config = config;
            store.putString(KEY_CONFIG, config.toString());
            store.apply();
        }

        public int getInt(String key, int def) {
            // optInt coerces numeric strings: {"n":"5"} gives 5, while {"n":"x"} gives def.
            return config.optInt(key, def);
        }

        public long getLong(String key, long def) {
            return config.optLong(key, def);
        }

        public boolean getBoolean(String key, boolean def) {
            return config.optBoolean(key, def);
        }

        public String getString(String key, String def) {
            return config.optString(key, def);
        }

        public JSONObject getJson(String key, JSONObject def) {
            // A value that is not an object, such as "ephemeris":"x", gives def.
            JSONObject value = config.optJSONObject(key);
            return value == null ? def : value;
        }

        @Override
        public String toString() {
            return config.toString();
        }
    }
}
