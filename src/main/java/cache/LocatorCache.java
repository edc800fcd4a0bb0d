package cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The plugin objects of one name, by key; shared by every cache of that name. */
public class LocatorCache<T> {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> entries;

    public LocatorCache(String name) {
        entries = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public T get(String key) {
        return (T) entries.get(key);
    }
}
