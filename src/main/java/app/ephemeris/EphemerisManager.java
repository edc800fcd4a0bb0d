package app.ephemeris;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import handler.ScanConfig;

/**
 * The listeners for ephemeris files, each with the looper it asked to be told on.
 */
public class EphemerisManager {
    private static final EphemerisManager instance = new EphemerisManager();

    public final Map<EphemerisListener, ScanConfig> listeners = Collections.synchronizedMap(new HashMap<>());

    public static EphemerisManager getInstance() {
        return instance;
    }

    public void addListener(EphemerisListener listener, ScanConfig looper) {
        listeners.put(listener, looper);
    }

    public void removeListener(EphemerisListener listener) {
        listeners.remove(listener);
    }
}
