/*
 * Keeps the registered listeners in a map guarded by this object's lock. start must run first,
 * because the other methods use the worker handler and the Bluetooth provider it creates.
 * addListener queues tick on the worker looper; tick picks the due listeners under the lock, calls
 * request outside it, and reposts itself. request sends the HTTP call asynchronously, and
 * onResponse delivers the fix under the lock. deliver posts each callback to the listener's own
 * handler and may unregister that listener.
 */
package location.network;

import com.amap.location.support.bean.AmapFps;
import com.amap.location.support.bean.bluetooth.AmapBluetooth;
import com.amap.location.support.bean.bluetooth.AmapBluetoothIBeacon;
import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.bean.wifi.AmapWifi;
import com.autonavi.aps.protocol.aps.request.model.a.ApsRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.device.AppContext;
import app.header.HeaderConfig;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.location.config.FpsSensorFeature;
import app.location.gateway.LimitRequest;
import app.log.Logger;
import app.wifi.WifiInfoProvider;
import aps.client.ApsProtocolClientUtil;
import cell.CellProvider;
import handler.MessageHandler;
import handler.LooperHandle;
import listener.ListenerWrapper;
import location.age.AgeManager;
import location.response.LocationResponse;
import scanner.BluetoothProvider;
import scanner.BluetoothScanListener;

/**
 * Network location for the SDK's listeners. While an enabled, not cache-only listener is due (its
 * interval passed since its last fix), it gathers the Wi-Fi scan and the cells, stamps their age,
 * marks the connected access point, asks the server with the APS request on the worker thread
 * (with the iBeacons seen when a due listener wants high accuracy, within the shortest timeout
 * that a due listener sets), keeps the fix with the answer's trace id and hands it, with the fps
 * features, to every due or passive listener on that listener's own looper. The iBeacon scan runs
 * while a high-accuracy listener is registered.
 */
public class NetworkLocationScheduler {
    public static final String TAG = "NetworkLocation";
    public static final String APS_VERSION = "1.0";
    /** The server; the gateway's domain pairs point its host elsewhere. */
    public static final String URL = "http://aps.example/aps/location";
    /**
     * A floor on every interval: a listener asking for 200 ms is timed as if it had asked for 1000
     * ms.
     */
    public static final long MIN_INTERVAL_MS = 1000;
    /** iBeacons seen within this time go with a high-accuracy request. */
    public static final int BEACON_WINDOW_MS = 1000;

    /**
     * Insertion-ordered, and read and changed only while holding this object's lock; a copy is
     * iterated wherever delivery can remove entries.
     */
    final Map<ListenerWrapper, Listener> listeners = new LinkedHashMap<>();
    /**
     * Volatile so getLastLocation can read it without taking the lock.
     */
    volatile AmapLocationNetwork lastLocation;
    AmapFps lastFps;
    MessageHandler worker;
    WifiInfoProvider wifi;
    CellProvider cells;
    BluetoothProvider bluetooth;
    /**
     * Holds what startIbeaconScan returned, so stopIbeaconScan is called only for a scan that
     * started, and a failed start is tried again by the next high-accuracy listener.
     */
    boolean beaconScanning;
    /**
     * The iBeacons are read at request time; the scanner's reports only tell its watchdog that the
     * scan is alive.
     */
    final BluetoothScanListener beaconReporter = (scanType, devices) -> { };

    static class Listener {
        MessageHandler handler;
        /**
         * Halved so that lastFixTime + interval - now cannot underflow. With Long.MIN_VALUE
         * itself, MIN_VALUE + 1000 - now would wrap to a large positive wait, and a new listener
         * would never be due. Halved, the wait stays hugely negative, so the listener is due at
         * once.
         */
        long lastFixTime = Long.MIN_VALUE / 2;
        /** Extra header parameters of a one-off request. */
        Map<String, String> extras;
    }

    /**
     * One shared instance, so worker.cancel(tick) removes exactly the runnable that post and
     * postDelayed queued.
     */
    final Runnable tick = this::tick;

    /**
     * Started by the SDK's start-up once AppContext.workerLooper and providerFactory are set; a
     * later call starts over with the providers and worker looper set then.
     */
    public synchronized void start() {
        ApsProtocolClientUtil.getInstance().initialize(APS_VERSION);
        AgeManager.getInstance().init();
        FpsSensorFeature.getInstance().init();
        wifi = AppContext.providerFactory.getWifiProvider();
        cells = AppContext.providerFactory.getCellProvider();
        // Stops the scan on the old provider before it is replaced; after replacement that scan
        // could no longer be stopped.
        if (beaconScanning) {
            bluetooth.stopIbeaconScan(beaconReporter);
        }
        bluetooth = AppContext.providerFactory.getBluetoothProvider();
        beaconScanning = false;
        if (worker != null) {
            // Cancels any tick chain queued on the old worker, which would otherwise keep running
            // beside the new one.
            worker.cancel(tick);
        }
        worker = AppContext.threads.createHandler(AppContext.workerLooper, null);
    }

    /** flag: no caller sets it. */
    public synchronized void addListener(ListenerWrapper wrapper, boolean flag, LooperHandle looper) {
        Listener listener = listeners.get(wrapper);
        // Checked before the listener is put in the map, so ages start only when the first
        // listener arrives; re-adding a listener that is already there does not restart them.
        if (listeners.isEmpty()) {
            AgeManager.getInstance().start();
        }
        if (listener == null) {
            listener = new Listener();
            listeners.put(wrapper, listener);
        }
        // Replaced on every add, so re-adding a wrapper moves its later deliveries to the new
        // looper.
        listener.handler = AppContext.threads.createHandler(looper, null);
        // && binds before ||, so a cache-only listener gets any last fix, while a cache-enabled
        // one needs a young fix. The tick time is in nanoseconds and is divided to milliseconds.
        // For example, with intervalMs 500 and a fix 800 ms old, the limit is max(1000, 500) =
        // 1000 and 800 < 1000, so the fix is delivered.
        if (lastLocation != null && (wrapper.cacheOnly || wrapper.cacheEnabled && AppContext.clock.now()
                - lastLocation.getLocationTickTime() / 1000000 < Math.max(MIN_INTERVAL_MS, wrapper.intervalMs))) {
            // deliver sets lastFixTime, so the listener is not due again right away; a
            // non-continuous listener is unregistered again here.
            deliver(wrapper, listener, lastLocation, lastFps);
        }
        if (wrapper.highAccuracy && !beaconScanning) {
            beaconScanning = bluetooth.startIbeaconScan(beaconReporter, AppContext.workerLooper);
        }
        FpsSensorFeature.getInstance().startCollecting();
        // Cancel then post keeps a single tick chain and lets tick look at the new listener at
        // once.
        worker.cancel(tick);
        worker.post(tick);
    }

    public synchronized void removeListener(ListenerWrapper wrapper) {
        // Timers and collection stop only when the last listener leaves.
        if (listeners.remove(wrapper) != null && listeners.isEmpty()) {
            worker.cancel(tick);
            FpsSensorFeature.getInstance().stopCollecting();
            // Keeps the signal ages for the next listener, across restarts.
            AgeManager.getInstance().stop();
        }
        // Runs even for an unknown wrapper, so the scan stops as soon as no remaining listener
        // wants high accuracy.
        if (beaconScanning && !hasHighAccuracyListener()) {
            bluetooth.stopIbeaconScan(beaconReporter);
            beaconScanning = false;
        }
    }

    synchronized boolean hasHighAccuracyListener() {
        for (ListenerWrapper w : listeners.keySet()) {
            if (w.highAccuracy) {
                return true;
            }
        }
        return false;
    }

    /** One request with extra header parameters; the listener is removed after its fix. */
    public synchronized void sendRequest(ListenerWrapper wrapper, LooperHandle looper, Map<String, String> extras) {
        addListener(wrapper, false, looper);
        // Runs while this lock is still held, so the tick that addListener just posted cannot read
        // the listeners before the extras are attached. Non-null extras both add header parameters
        // and make deliver unregister the listener.
        listeners.get(wrapper).extras = extras;
    }

    public AmapLocationNetwork getLastLocation() {
        return lastLocation;
    }

    // The callers' names for the same calls.
    public void add(ListenerWrapper w, boolean f, LooperHandle l) { addListener(w, f, l); }
    public void addRequest(ListenerWrapper w, boolean f, LooperHandle l) { addListener(w, f, l); }
    public void startRequest(ListenerWrapper w, boolean f, LooperHandle l) { addListener(w, f, l); }
    public void requestUpdates(ListenerWrapper w, boolean f, LooperHandle l) { addListener(w, f, l); }
    public void startNetworkListen(ListenerWrapper w, boolean f, LooperHandle l) { addListener(w, f, l); }
    public void remove(ListenerWrapper w) { removeListener(w); }
    public void removeRequest(ListenerWrapper w) { removeListener(w); }
    public void stopRequest(ListenerWrapper w) { removeListener(w); }
    public void removeUpdates(ListenerWrapper w) { removeListener(w); }
    public void stopNetworkListen(ListenerWrapper w) { removeListener(w); }
    public AmapLocationNetwork getNetworkLocation() { return getLastLocation(); }

    void tick() {
        long now = AppContext.clock.now();
        long next = Long.MAX_VALUE;
        // When several due listeners carry extras, the last one in map order wins.
        Map<String, String> extras = null;
        boolean due = false, highAccuracy = false;
        int timeout = 0;
        // The lock covers only the scan of the map, so the network work in request runs without
        // blocking add and remove.
        synchronized (this) {
            for (Map.Entry<ListenerWrapper, Listener> e : listeners.entrySet()) {
                ListenerWrapper w = e.getKey();
                // Passive listeners neither trigger requests nor shape the schedule; they only
                // receive fixes in onResponse.
                if (!w.enabled || w.cacheOnly) {
                    continue;
                }
                long interval = Math.max(MIN_INTERVAL_MS, w.intervalMs);
                // For example, with an interval of 2000, a last fix at 10000 and now at 11500, the
                // wait is 500.
                long wait = e.getValue().lastFixTime + interval - now;
                if (wait <= 0) {
                    due = true;
                    highAccuracy |= w.highAccuracy;
                    // Keeps the smallest positive timeout: due listeners with 0, 3000 and 2000
                    // give 2000.
                    if (w.timeout > 0 && (timeout == 0 || w.timeout < timeout)) {
                        timeout = w.timeout;
                    }
                    if (e.getValue().extras != null) {
                        extras = e.getValue().extras;
                    }
                }
                // A due listener counts a full interval ahead, since its fix is expected to reset
                // lastFixTime. If the request fails, the listener stays due and is retried after
                // that interval.
                next = Math.min(next, wait > 0 ? wait : interval);
            }
        }
        if (due) {
            request(extras, highAccuracy, timeout);
        }
        // With no active listener, next stays at MAX_VALUE and the chain ends until addListener
        // posts tick again.
        if (next != Long.MAX_VALUE) {
            worker.postDelayed(tick, next);
        }
    }

    void request(Map<String, String> extras, boolean highAccuracy, int timeout) {
        try {
            List<AmapWifi> wifis = wifi.getScanResults();
            List<AmapCell> cellList = cells.getCellList();
            AmapWifi connection = wifi.getConnectionInfo();
            if (wifis != null && connection != null) {
                for (AmapWifi w : wifis) {
                    // |= keeps an entry that was already flagged as connected.
                    w.connected |= w.mac == connection.mac;
                }
            }
            // Runs before the model is built, which sends each item's age as utc -
            // lastUpdateUtcMills; for example 50000 - 47000 gives 3000.
            AgeManager.getInstance().updateWifis(wifis);
            AgeManager.getInstance().updateCells(cellList);
            long utc = AppContext.clock.currentTimeMillis();
            ApsRequest model = new ApsRequest(APS_VERSION);
            if (wifis != null) {
                for (AmapWifi w : wifis) {
                    model.addWifi(w.mac, w.rssi, utc - w.lastUpdateUtcMills, w.connected);
                }
            }
            if (cellList != null) {
                for (AmapCell c : cellList) {
                    model.addCell(c.getKey(), c.signalStrength, utc - c.lastUpdateUtcMills);
                }
            }
            if (highAccuracy) {
                // The cast assumes every result in the window is an iBeacon; the beacon key is
                // uuid_major_minor.
                for (AmapBluetooth b : bluetooth.getIbeaconResults(BEACON_WINDOW_MS)) {
                    AmapBluetoothIBeacon beacon = (AmapBluetoothIBeacon) b;
                    model.addBeacon(beacon.uuid + "_" + beacon.major + "_" + beacon.minor, beacon.rssi);
                }
            }
            HttpRequest request = new HttpRequest();
            // A timeout of 0 leaves the HttpRequest default in place.
            if (timeout > 0) {
                request.timeoutMs = timeout;
            }
            request.prepare();
            request.addHeader("Content-Type", "application/octet-stream");
            request.url = URL + "?" + HeaderConfig.buildHeader(false, HeaderConfig.getCsid(), extras);
            request.body = ApsProtocolClientUtil.getInstance().toRequestMessage(model).body;
            // The answer arrives asynchronously, after tick has already rescheduled itself.
            AppContext.getHttpClient().send(request, (response, req) -> onResponse(response));
        } catch (Exception e) {
            // Failures are only logged; the tick schedule makes the next attempt.
            Logger.error(TAG, e);
        }
    }

    void onResponse(HttpResponse response) {
        // A held-back or empty answer is dropped without touching lastFixTime, so the listeners
        // stay due and are asked for again on a later tick.
        if (response instanceof LimitRequest) {
            Logger.info(TAG, "held back for " + ((LimitRequest) response).retryAfterMillis + " ms");
            return;
        }
        AmapLocationNetwork location = new LocationResponse(response).getLocationNetwork();
        if (location == null) {
            return;
        }
        location.setProvider("network");
        location.setServerTraceId(response.getHeader("traceid"));
        // Stored in nanoseconds (milliseconds × 1000000), which matches the division in
        // addListener.
        location.setLocationTickTime(AppContext.clock.now() * 1000000);
        AmapFps fps = new AmapFps();
        FpsSensorFeature.getInstance().fillFpsFeatures(fps);
        long now = AppContext.clock.now();
        synchronized (this) {
            lastLocation = location;
            lastFps = fps;
            // Iterates over a copy because deliver can remove entries through removeListener.
            for (Map.Entry<ListenerWrapper, Listener> e : new ArrayList<>(listeners.entrySet())) {
                ListenerWrapper w = e.getKey();
                boolean passive = !w.enabled || w.cacheOnly;
                // A listener is skipped when another listener's request brought this fix early.
                // For example, with interval 1000 and a last fix 600 ms ago, 600 < 1000 and
                // nothing is delivered to it.
                if (passive || now - e.getValue().lastFixTime >= Math.max(MIN_INTERVAL_MS, w.intervalMs)) {
                    deliver(w, e.getValue(), location, fps);
                }
            }
        }
    }

    void deliver(final ListenerWrapper wrapper, Listener listener, final AmapLocationNetwork location, final AmapFps fps) {
        // Stamped first, so the next tick gives this listener a full interval of wait.
        listener.lastFixTime = AppContext.clock.now();
        if (!wrapper.continuous || listener.extras != null) {
            // removeListener takes the same lock again, which Java allows for a thread that
            // already holds it, as the callers here do.
            removeListener(wrapper);
        }
        // Posted so the listener's code runs on its own looper, outside this lock.
        listener.handler.post(() -> wrapper.onNetworkLocation(location, fps));
    }
}
