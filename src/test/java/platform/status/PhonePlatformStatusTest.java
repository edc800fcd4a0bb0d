/*
 * Tests PhonePlatformStatus on Robolectric's device. verify copies an asset folder to a
 * destination path. getLimit and getState read the storage and battery shadows, and loadPlugin
 * returns a class loader with the given parent. register and unregister connect a PluginInfo to
 * broadcasts. The Plugin double's getters supply the permission, action and extra names, so the
 * broadcast sent here must use exactly those.
 */
package platform.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.device.AppContext;
import plugin.runtime.PluginInfo;

@RunWith(RobolectricTestRunner.class)
public class PhonePlatformStatusTest {
    Application app;
    /**
     * JUnit makes a new test object for each test method, so every test gets its own status
     * instance.
     */
    PhonePlatformStatus status = new PhonePlatformStatus();

    /** The host's plug-in: permission, action and the names of the extras it reports. */
    static class Plugin implements PluginInfo {
        String last;

        public String getName() { return "host.permission.PLUGIN"; }
        public String getToken() { return "host.action.PLUGIN"; }
        public String getChannel() { return "name"; }
        public String getSecret() { return "start"; }
        public String getVersion() { return "on"; }
        /**
         * Joins all arguments into one string so the test can compare them once the broadcast is
         * handled.
         */
        public void report(String action, String name, long start, boolean on) {
            last = action + " " + name + " " + start + " " + on;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
    }

    @Test
    public void hostsAPluginOnTheDevice() throws Exception {
        File dest = new File(app.getFilesDir(), "plugin/images");
        // Every asset under images is copied: the file count matches, and one file's size matches
        // its asset.
        assertTrue(status.verify("images", dest.getPath()));
        assertEquals(app.getAssets().list("images").length, dest.list().length);
        assertEquals(app.getAssets().open("images/clock_font.png").available(), new File(dest, "clock_font.png").length());

        // Registers 100 blocks, 20 free and 10 available. With the shadow's 4096-byte blocks, the
        // limit is 10 × 4096 = 40960 bytes, the available space.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 20, 10);
        assertEquals(10L * 4096, status.getLimit());
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        assertEquals(57, status.getState());
        ClassLoader parent = getClass().getClassLoader();
        // The png file stands in as the plug-in file; only the parent of the returned loader is
        // checked.
        assertSame(parent, status.loadPlugin(new File(dest, "clock_font.png").getPath(), app.getCacheDir().getPath(), null, parent).getParent());

        Plugin plugin = new Plugin();
        status.register(plugin);
        Intent intent = new Intent("host.action.PLUGIN").putExtra("name", "map").putExtra("start", 5L).putExtra("on", true);
        app.sendBroadcast(intent, "host.permission.PLUGIN");
        // The main looper is idled so the broadcast reaches the receiver before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("host.action.PLUGIN map 5 true", plugin.last);

        // After a reset and unregister, the same broadcast must leave last null.
        plugin.last = null;
        status.unregister(plugin);
        app.sendBroadcast(intent, "host.permission.PLUGIN");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(plugin.last);
    }

    @Test
    public void missingAssetOrEmptyPathCopiesNothing() {
        File dest = new File(app.getFilesDir(), "none");
        // A missing asset and an empty destination path both return false and create no folder.
        assertFalse(status.verify("no/such/asset", dest.getPath()));
        assertFalse(status.verify("images", ""));
        assertFalse(dest.exists());
    }
}
