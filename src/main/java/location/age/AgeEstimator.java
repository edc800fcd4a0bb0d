package location.age;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.device.AppContext;
import app.log.Logger;
import app.storage.KeyValueStore;

/**
 * Estimates when each scanned item's signal last changed. Per key it keeps the last signal and the
 * UTC time it changed, at most getMaxSize() keys (the least recently seen go first), each for at
 * most getMaxAge() ms. update stamps the item through setLastUpdateTime with that time and whether
 * it changed just now. start reads the stored records back for keys not yet held, stop writes the
 * records to the store.
 */
public abstract class AgeEstimator<T> {
    public final String name;
    public final KeyValueStore store;
    /** key -> {signal, change time}, in order of last update. */
    public final LinkedHashMap<String, long[]> records = new LinkedHashMap<>(16, 0.75f, true);

    public AgeEstimator(String name, KeyValueStore store) {
        this.name = name;
        this.store = store;
    }

    public abstract int getMaxSize();

    public abstract long getMaxAge();

    public abstract long getLastUpdateTime(T item);

    public abstract void setLastUpdateTime(T item, long time, boolean changed);

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    public abstract String getKey(T item);

    public abstract boolean isChanged(T item, int previousSignal);

    public abstract int getSignal(T item);

    public synchronized void start() {
        try {
            JSONObject saved = new JSONObject(store.getString(name, "{}"));
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray record = saved.getJSONArray(key);
                records.putIfAbsent(key, new long[]{record.getLong(0), record.getLong(1)});
            }
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    public synchronized void stop() {
        try {
            JSONObject saved = new JSONObject();
            for (Map.Entry<String, long[]> record : records.entrySet()) {
                saved.put(record.getKey(), new JSONArray().put(record.getValue()[0]).put(record.getValue()[1]));
            }
            store.putString(name, saved.toString());
            store.apply();
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    public synchronized void update(T item) {
        if (item == null) {
            return;
        }
        long now = AppContext.clock.currentTimeMillis();
        String key = getKey(item);
        long[] record = records.get(key);
        boolean changed = record == null || now - record[1] > getMaxAge() || isChanged(item, (int) record[0]);
        if (changed) {
            record = new long[]{getSignal(item), now};
            records.put(key, record);
            for (Iterator<String> oldest = records.keySet().iterator(); records.size() > getMaxSize(); ) {
                oldest.next();
                oldest.remove();
            }
        }
        setLastUpdateTime(item, record[1], changed);
    }

    public void updateAll(List<T> items) {
        if (items == null) {
            return;
        }
        for (T item : items) {
            update(item);
        }
    }
}
