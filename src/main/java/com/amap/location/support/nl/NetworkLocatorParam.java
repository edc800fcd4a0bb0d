/*
 * Single process-wide map of request parameters; put replaces any earlier value for the key, and a
 * null key or value throws NullPointerException, since ConcurrentHashMap rejects nulls.
 */
package com.amap.location.support.nl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide parameters that go with the network-location requests, by name.
 */
public class NetworkLocatorParam {
    private static final NetworkLocatorParam instance = new NetworkLocatorParam();

    public final ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();

    public static NetworkLocatorParam getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }
}
