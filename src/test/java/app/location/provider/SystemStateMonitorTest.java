/*
 * Checks that a SystemStateMonitor passes system broadcasts and a settings change to a registered
 * callback, filtered by the callback's flags and debounced, and that its state queries read the
 * shadowed system services. setUp installs the application in AppContext and points the worker
 * looper at the main looper. Every delayed delivery therefore runs only when a test idles or
 * advances the main looper. Each test builds its own monitor.
 */
package app.location.provider;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.looper.LooperHolder;
import system.SystemStateCallback;

@RunWith(RobolectricTestRunner.class)
public class SystemStateMonitorTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
    }

    /**
     * Builds a callback that reports the given flags and appends each delivered event flag to
     * events in arrival order, ignoring the data.
     */
    static SystemStateCallback recorder(long flags, List<Long> events) {
        return new SystemStateCallback() {
            @Override public long getFlags() { return flags; }
            @Override public void onEvent(long eventFlag, JSONObject data) { events.add(eventFlag); }
        };
    }

    @Test
    public void eventsOfTheRequestedFlagsAreDebounced() {
        SystemStateMonitor monitor = new SystemStateMonitor();
        List<Long> events = new ArrayList<>();
        SystemStateCallback callback = recorder(2 | 64 | 128, events);
        assertTrue(monitor.startListening(callback, null));

        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Shutdown comes at once; the rest waits a second and comes once per kind.
        assertEquals(List.of(64L), events);
        // Advancing a second releases the debounced broadcasts: the two airplane-mode changes and
        // the screen-on yield a single flag 2, appended after the 64.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(64L, 2L), events);

        // notifyChange on this Global setting URI reaches the monitor and arrives as flag 128
        // after the same one-second wait.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("wifi_scan_always_enabled"), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(64L, 2L, 128L), events);

        // After stopListening neither broadcasts nor the setting reach the callback.
        assertTrue(monitor.stopListening(callback));
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("wifi_scan_always_enabled"), null);
        // Two seconds is longer than the debounce, so any delivery still scheduled would have run
        // by now; the size stays at three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, events.size());
    }

    @Test
    public void stateQueries() {
        SystemStateMonitor monitor = new SystemStateMonitor();
        // Writing 1 to the Global airplane setting is what isAirplaneModeOn reads back as true.
        Settings.Global.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        assertTrue(monitor.isAirplaneModeOn());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(monitor.isScreenOn());
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertFalse(monitor.isLocationEnabled());

        // Coarse without fine is approximate location on Android 12 and later.
        assertFalse(monitor.hasLocationPermission());
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // hasLocationPermission is satisfied by coarse alone, while isLocationAvailable turns
        // false once fine is also granted, so the two queries part ways when both permissions are
        // held.
        assertTrue(monitor.hasLocationPermission());
        assertTrue(monitor.isLocationAvailable());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        assertFalse(monitor.isLocationAvailable());
    }
}
