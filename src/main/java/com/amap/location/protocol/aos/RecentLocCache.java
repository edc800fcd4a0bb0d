package com.amap.location.protocol.aos;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayDeque;

/**
 * The most recent accepted GNSS fixes, newest last, at most MAX_SIZE of them.
 */
public class RecentLocCache {
    public static final int MAX_SIZE = 10;
    private static final RecentLocCache instance = new RecentLocCache();
    public final ArrayDeque<AmapLocation> locations = new ArrayDeque<>();

    public static RecentLocCache getInstance() {
        return instance;
    }

    public synchronized void add(AmapLocation location) {
        if (locations.size() >= MAX_SIZE) {
            locations.removeFirst();
        }
        locations.addLast(location);
    }
}
