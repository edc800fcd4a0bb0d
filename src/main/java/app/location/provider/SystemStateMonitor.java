/*
 * Turns system broadcasts and one settings observer into numbered state events for a
 * SystemStateCallback, and answers direct queries about permissions, location, airplane mode,
 * screen and metered network. startListening reads the callback's flag bits and subscribes to the
 * matching broadcast actions, and for bit 128 to the Wi-Fi always-scan setting. The receiver and
 * observer map each change to an internal code, and postEvent queues it on a handler created
 * lazily on the worker looper. That handler debounces each code for one second, then calls onEvent
 * with the same bit the caller subscribed with. Shutdown is delivered at once from the receiver.
 */
package app.location.provider;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import handler.MessageCallback;
import handler.LooperHandle;
import app.device.AppContext;
import app.net.DeviceSupport;
import app.location.dim.Api30Compat;
import app.location.dim.FakeHuaweiDimLocator;
import app.location.dim.HuaweiDimLocator;
import app.location.dim.VivoDimLocator;
import app.log.Logger;
import system.SystemStateProvider;
import system.SystemStateCallback;
import util.PermissionUtil;
import util.SystemServices;

import org.json.JSONObject;

public class SystemStateMonitor implements SystemStateProvider {
    /**
     * Set by startListening before anything is registered, and not cleared by stopListening; the
     * handler callback calls it without a null check.
     */
    public SystemStateCallback statusCallback;
    public BroadcastReceiver stateReceiver;
    /**
     * Created on the first postEvent; volatile so the double-checked creation there publishes it
     * to other threads.
     */
    public volatile handler.MessageHandler eventHandler;
    public final String logTag = "systemphnprd";
    public ContentObserver wifiScanObserver;
    /**
     * These two flags let a repeat startListening or stopListening unregister only what is
     * actually registered.
     */
    public boolean receiverRegistered = false;
    public boolean observerRegistered = false;

    public SystemStateMonitor() {
        // The observer's handler uses the worker looper when one exists and the main looper
        // otherwise; onChange posts code 7 without looking at what changed.
        this.wifiScanObserver = new ContentObserver(new Handler(AppContext.workerLooper != null ? AppContext.workerLooper.getLooper() : Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                SystemStateMonitor.this.postEvent(7, null);
            }
        };
        this.stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive before a callback is set are dropped.
                if (intent == null || SystemStateMonitor.this.statusCallback == null) {
                    return;
                }
                // Both location actions fall out of this chain to the shared postEvent(1) at the
                // end.
                if (!"android.location.PROVIDERS_CHANGED".equals(intent.getAction()) && !"android.location.MODE_CHANGED".equals(intent.getAction())) {
                    if ("android.intent.action.AIRPLANE_MODE".equals(intent.getAction())) {
                        SystemStateMonitor.this.postEvent(2, null);
                        return;
                    }
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                        SystemStateMonitor.this.postEvent(3, null);
                        return;
                    }
                    if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction()) || "android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE".equals(intent.getAction())) {
                        SystemStateMonitor.this.postEvent(4, null);
                        return;
                    }
                    if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                        SystemStateMonitor.this.postEvent(5, null);
                        return;
                    }
                    if ("android.intent.action.SCREEN_ON".equals(intent.getAction()) || "android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                        SystemStateMonitor.this.postEvent(6, null);
                        return;
                    } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                        // Only the final ON and OFF states produce an event; the turning states
                        // and any other value are ignored.
                        int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                            SystemStateMonitor.this.postEvent(8, null);
                            return;
                        }
                        return;
                    } else if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
                        // Bypasses postEvent, so it reaches the callback on the receiver's thread
                        // with no one-second delay.
                        SystemStateMonitor.this.statusCallback.onEvent(64L, null);
                        return;
                    } else {
                        return;
                    }
                }
                SystemStateMonitor.this.postEvent(1, null);
            }
        };
    }

    /**
     * True only on Android 12+ when coarse location is granted without fine.
     */
    private boolean hasCoarseOnlyLocation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION") && PermissionUtil.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    private void initMessageHandler() {
        // Maps internal codes to event bits: 1→1, 2→2, 3→4, 4→8, 5→16, 6→32, 7→128, 8→256; other
        // codes are ignored. obj is forwarded only when it is a JSONObject, and every postEvent
        // call here passes null.
        this.eventHandler = AppContext.handlerFactory.createHandler(AppContext.workerLooper, new MessageCallback() {
            @Override
            public void onMessage(int what, int arg1, int arg2, Object obj) {
                Logger.info("systemphnprd", "phone state changed:" + what);
                switch (what) {
                    case 1:
                        SystemStateMonitor.this.statusCallback.onEvent(1L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 2:
                        SystemStateMonitor.this.statusCallback.onEvent(2L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 3:
                        SystemStateMonitor.this.statusCallback.onEvent(4L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 4:
                        SystemStateMonitor.this.statusCallback.onEvent(8L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 5:
                        SystemStateMonitor.this.statusCallback.onEvent(16L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 6:
                        SystemStateMonitor.this.statusCallback.onEvent(32L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 7:
                        SystemStateMonitor.this.statusCallback.onEvent(128L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    case 8:
                        SystemStateMonitor.this.statusCallback.onEvent(256L, obj instanceof JSONObject ? (JSONObject) obj : null);
                        return;
                    default:
                        return;
                }
            }
        });
    }

    // Events of the same kind within one second are merged into one
    public final void postEvent(int what, Object obj) {
        // The lock is the class object, so the handler is created once even when the receiver and
        // observer race, and all instances share that lock.
        if (this.eventHandler == null) {
            synchronized (SystemStateMonitor.class) {
                if (this.eventHandler == null) {
                    initMessageHandler();
                }
            }
        }
        // Removing any pending message of the same code restarts the wait, so a burst is delivered
        // once, one second after its last event. Example: Wi-Fi changes at 0, 400 and 900 ms give
        // one onEvent at about 1900 ms.
        this.eventHandler.removeMessages(what);
        this.eventHandler.sendFullMessageDelayed(what, 0, 0, obj, 1000L);
    }

    private void unregisterSettingsObserver() {
        try {
            AppContext.appContext.getContentResolver().unregisterContentObserver(this.wifiScanObserver);
        } catch (Exception e) {
            Logger.error("systemphnprd", "", e);
        }
    }

    private void unregisterStateReceiver() {
        try {
            AppContext.appContext.unregisterReceiver(this.stateReceiver);
        } catch (Exception e) {
            Logger.error("systemphnprd", "", e);
        }
    }

    /**
     * Replaces any earlier subscription by unregistering the existing receiver and observer first.
     * Returns true when the receiver registers, otherwise whether the observer did. Example: flags
     * 128 alone build an empty filter, register only the observer and return true; flags 0 return
     * false.
     */
    @Override
    public boolean startListening(SystemStateCallback systemStateCallback, LooperHandle looper) {
        this.statusCallback = systemStateCallback;
        long flags = systemStateCallback.getFlags();
        IntentFilter intentFilter = new IntentFilter();
        if ((flags & 1) == 1) {
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
            intentFilter.addAction("android.location.MODE_CHANGED");
        }
        if ((flags & 2) == 2) {
            intentFilter.addAction("android.intent.action.AIRPLANE_MODE");
        }
        if ((flags & 4) == 4) {
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        }
        if ((flags & 8) == 8) {
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE");
        }
        if ((flags & 16) == 16) {
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        }
        if ((flags & 32) == 32) {
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
        }
        if ((flags & 64) == 64) {
            intentFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
        }
        if ((flags & 256) == 256) {
            intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        }
        if (this.receiverRegistered) {
            unregisterStateReceiver();
        }
        if (this.observerRegistered) {
            unregisterSettingsObserver();
        }
        boolean observing = false;
        if ((flags & 128) == 128) {
            try {
                AppContext.appContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor("wifi_scan_always_enabled"), false, this.wifiScanObserver);
                this.observerRegistered = true;
                observing = true;
            } catch (Exception e) {
                Logger.error("systemphnprd", "", e);
            }
        }
        if (intentFilter.countActions() > 0) {
            try {
                // Android 14 and later get the overload with an explicit export flag,
                // RECEIVER_EXPORTED here, so broadcasts from other processes, including the
                // system, reach the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    AppContext.appContext.registerReceiver(this.stateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    AppContext.appContext.registerReceiver(this.stateReceiver, intentFilter);
                }
                this.receiverRegistered = true;
                return true;
            } catch (Exception e2) {
                Logger.error("systemphnprd", "", e2);
                return observing;
            }
        }
        return observing;
    }

    /**
     * Always returns true; unregister failures are only logged, and both flags are cleared either
     * way.
     */
    @Override
    public boolean stopListening(SystemStateCallback systemStateCallback) {
        if (this.receiverRegistered) {
            unregisterStateReceiver();
            this.receiverRegistered = false;
        }
        if (this.observerRegistered) {
            unregisterSettingsObserver();
            this.observerRegistered = false;
        }
        return true;
    }

    @Override
    public boolean isAirplaneModeOn() {
        ContentResolver contentResolver = AppContext.appContext.getContentResolver();
        try {
            // Any nonzero value of the global setting counts as on, and a missing setting reads as
            // 0.
            return Settings.Global.getInt(contentResolver, "airplane_mode_on", 0) != 0;
        } catch (SecurityException e) {
            Logger.error("systemphnprd", "", e);
            return false;
        } catch (Throwable th) {
            Logger.error("systemphnprd", "", th);
            return false;
        }
    }

    @Override
    public boolean isScreenOn() {
        return SystemServices.getPowerManager().isInteractive();
    }

    @Override
    public boolean isLocationEnabled() {
        try {
            // Before Android 9, location counts as enabled only when location_mode is nonzero and
            // the gps or network provider is enabled. Example: a nonzero mode with both providers
            // off returns false. Any exception also yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return SystemServices.getLocationManager().isLocationEnabled();
            }
            int locationMode = Settings.Secure.getInt(AppContext.appContext.getContentResolver(), "location_mode", 0);
            if (locationMode == 0) {
                return false;
            }
            if (!SystemServices.getLocationManager().isProviderEnabled("gps") && !SystemServices.getLocationManager().isProviderEnabled("network")) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Each device family gets its own approximate-location check, and the fourth helper is tried
     * only when none of the three families matches. A false answer from any of them falls through
     * to hasCoarseOnlyLocation instead of returning false.
     */
    @Override
    public boolean isLocationAvailable() {
        if (DeviceSupport.isXiaomi()) {
            if (Api30Compat.isApproximateLocationAllowed()) {
                return true;
            }
        } else if (DeviceSupport.isVivo()) {
            if (VivoDimLocator.isApproximateLocationAllowed()) {
                return true;
            }
        } else if (DeviceSupport.isHuawei()) {
            if (HuaweiDimLocator.isApproximateLocationAllowed()) {
                return true;
            }
        } else if (FakeHuaweiDimLocator.isFakeHuawei() && FakeHuaweiDimLocator.isApproximateLocationAllowed()) {
            return true;
        }
        return hasCoarseOnlyLocation();
    }

    @Override
    public boolean hasFineLocationPermission() {
        return PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION");
    }

    @Override
    public boolean hasLocationPermission() {
        return PermissionUtil.hasPermission("android.permission.ACCESS_FINE_LOCATION") || PermissionUtil.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    public boolean hasCoarseLocationPermission() {
        return PermissionUtil.hasPermission("android.permission.ACCESS_COARSE_LOCATION");
    }

    @Override
    public boolean hasStoragePermission() {
        return PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    public boolean hasPhoneStatePermission() {
        return PermissionUtil.hasPermission("android.permission.READ_PHONE_STATE");
    }

    /**
     * This method and getPropertyValue return -1 for every input.
     */
    @Override
    public int getUnknownValue() {
        return -1;
    }

    @Override
    public int getPropertyValue(String str) {
        return -1;
    }

    @Override
    public boolean isActiveNetworkMetered() {
        return SystemServices.getConnectivityManager().isActiveNetworkMetered();
    }
}
