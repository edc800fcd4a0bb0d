package app.device;

import android.content.Context;
import android.os.SystemClock;

import app.location.provider.Providers;
import app.looper.LooperHolder;
import app.looper.LooperManager;
import component.api.ComponentAccessor;

import dbsupport.DatabaseFactory;

public class AppContext {
    public volatile static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Null is ignored; otherwise the application context is kept, never the passed one.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
    }

    /** Turns on the SDK's extra debug logging. */
    public static volatile boolean debug;

    /** True while the host's location scene is a drive scene. */
    public static volatile boolean isDriving;

    /** Whether the app is in the foreground, as last read by refresh(). */
    public static final AppStatus appStatus = new AppStatus();

    public static class AppStatus {
        private volatile State state = new State(false);

        /** Reads this process's importance from ActivityManager. */
        public void refresh() {
            boolean foreground = false;
            java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processes =
                    appContext.getSystemService(android.app.ActivityManager.class).getRunningAppProcesses();
            if (processes != null) {
                for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
                    foreground |= process.pid == android.os.Process.myPid() && process.importance
                            <= android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            state = new State(foreground);
        }

        public State getState() {
            return state;
        }
    }

    public static class State {
        private final boolean foreground;

        State(boolean foreground) {
            this.foreground = foreground;
        }

        public boolean isForeground() {
            return foreground;
        }
    }

    /** The SDK worker thread's looper, set by the start-up. */
    public static volatile LooperHolder workerLooper;

    /** One factory behind every handler and looper-thread factory field. */
    public static final LooperManager threads = new LooperManager();
    public static final LooperManager handlerFactory = threads, handlerPool = threads, handlers = threads,
            factory = threads, cacheFactory = threads, workerFactory = threads;

    /** Opens the SDK's SQLite databases. */
    public static final DatabaseFactory databaseFactory = new DatabaseFactory();

    /** NmeaManager's own providers: their GNSS provider is its NMEA source. */
    public static final Providers nmeaSource = new Providers();

    /** One clock behind every clock field. */
    public static final Clock MonotonicClock = new Clock();
    public static final Clock clock = MonotonicClock, timer = MonotonicClock, monotonicClock = MonotonicClock;

    /**
     * now() is the monotonic time since boot, currentTimeMillis() the wall clock, both in ms; the
     * other names are the callers' names for one of the two.
     */
    public static class Clock {
        public long now() {
            return SystemClock.elapsedRealtime();
        }

        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        public long elapsedRealtime() { return now(); }
        public long elapsed() { return now(); }
        public long elapsedMillis() { return now(); }
        public long getElapsedMs() { return now(); }
        public long getElapsedTime() { return now(); }
        public long tickTime() { return now(); }
        public long currentMillis() { return now(); }

        public long utcTime() { return currentTimeMillis(); }
        public long utcNow() { return currentTimeMillis(); }
        public long uptime() { return currentTimeMillis(); }
        public long getUtcMs() { return currentTimeMillis(); }
        public long getUtcTime() { return currentTimeMillis(); }
        public long getCurrentTime() { return currentTimeMillis(); }
    }

    /**
     * Opens the SDK's key-value stores by name.
     */
    public static final app.storage.StoreFactory storeFactory = new app.storage.StoreFactory();

    /** The indoor/outdoor scene engine. */
    public static final iod.IodSolver solver = new iod.IodSolver();

    /**
     * The system providers' factory, set by the start-up after workerLooper. Each field below is one
     * caller's own set of providers made from it, so a callback one caller registers does not
     * replace another's.
     */
    public static volatile ComponentAccessor providerFactory;
    public static final Providers services = new Providers(), systemServices = new Providers(),
            systemState = new Providers(), locationService = new Providers(), locationProvider = new Providers(),
            devices = new Providers(), gnssManager = new Providers(), gnss = new Providers();

    /** The start-up's one GNSS request manager; every part that requests GNSS registers with it. */
    public static volatile location.gnss.GnssLocationManager gnssLocationManager;

    /** The network-location scheduler, under each caller's name; the start-up calls its start(). */
    public static final location.network.NetworkLocationScheduler locationDispatcher =
            new location.network.NetworkLocationScheduler();
    public static final location.network.NetworkLocationScheduler locationCache = locationDispatcher,
            networkService = locationDispatcher, networkLocator = locationDispatcher,
            networkRequests = locationDispatcher;

    /** The HTTP client every request goes through. */
    public static final app.http.HttpClient httpClient = new app.http.HttpClient();

    public static app.http.HttpClient getHttpClient() {
        return httpClient;
    }

    /** Signs the request header. */
    public static final Signer signer = new Signer();

    public static class Signer {
        /** Hex MD5 of channel, tid and the stored sign joined by '@'. */
        public String sign(String channel, String tid, String storedSign) {
            try {
                byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(
                        (channel + "@" + tid + "@" + storedSign).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The GNSS algorithm engine: raw-measurement search and the 3DMA model. */
    public static final algo.GnssAlgo algo = new algo.GnssAlgo();

    /** Loads navigation (ephemeris) files for the GNSS algorithms. */
    public static final algo.EphemerisLoader ephemeris = new algo.EphemerisLoader();
}
