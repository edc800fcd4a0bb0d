/*
 * Keeps one initialized locator per id in a concurrent map: get only looks one up, while
 * getOrCreate builds a missing one through LocatorFactory, initializes it and stores it.
 */
package com.amap.location.fusion.original.specific;

import com.amap.location.support.location.LocatorFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import locator.Locator;

/** One live locator per id, made by LocatorFactory on first use. */
public class LocatorManager {
    private static final LocatorManager INSTANCE = new LocatorManager();
    private final Map<String, Locator> locators = new ConcurrentHashMap<>();

    public static LocatorManager getInstance() {
        return INSTANCE;
    }

    public Locator get(String id) {
        return locators.get(id);
    }

    /**
     * Synchronized so two callers asking for the same new id cannot both create and initialize a
     * locator. A null from the factory is not stored, so a later call tries again.
     */
    public synchronized Locator getOrCreate(String id) {
        Locator locator = locators.get(id);
        if (locator == null) {
            locator = LocatorFactory.getInstance().create(id);
            if (locator != null) {
                // initialize runs before put, so get never returns a locator from this path that
                // has not been initialized.
                locator.initialize();
                locators.put(id, locator);
            }
        }
        return locator;
    }
}
