package com.amap.location.support.location;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log.Logger;

/**
 * Locator classes by id; create makes a new one through its no-argument constructor.
 */
public class LocatorFactory {
    private static final LocatorFactory INSTANCE = new LocatorFactory();
    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

    public static LocatorFactory getInstance() {
        return INSTANCE;
    }

    public void put(String id, Class<?> cls) {
        classes.put(id, cls);
    }

    public void remove(String id) {
        classes.remove(id);
    }

    /** Null for an unknown id or a class that cannot be made. */
    @SuppressWarnings("unchecked")
    public <T> T create(String id) {
        Class<?> cls = classes.get(id);
        if (cls == null) {
            return null;
        }
        try {
            return (T) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            Logger.error("LocatorFactory", e);
            return null;
        }
    }
}
