/*
 * End-to-end Robolectric test of SpecificFenceManager. A local file server serves a fence file,
 * and a local network location server answers Wi-Fi queries. The config enables "specific" fences
 * that use locator "5". Fixes inside the fence box start the fence's locators. The Wi-Fi locator's
 * indoor fix is emitted with the fence's POI id, and the weaker locator stops, then restarts after
 * a timeout. Three fixes outside stop everything. All work runs on the main looper, so idle calls
 * drive it.
 */
package app.fence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.location.fusion.original.specific.LocatorManager;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.location.LocatorFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import core.LocationCore;
import location.age.AgeManager;
import fileserver.FenceFileServer;
import location.server.NetworkLocationServer;
import locator.Locator;

@RunWith(RobolectricTestRunner.class)
public class SpecificFenceManagerTest {
    /** Locator "8": records what the fence does with it. */
    public static class RecordingLocator extends Locator {
        /**
         * Holds the most recent instance, so the test can reach the locator the fence builds
         * through LocatorFactory.
         */
        static RecordingLocator last;
        boolean running;

        public RecordingLocator() {
            last = this;
        }

        @Override public boolean isRunning() { return running; }
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
    }

    /**
     * Sets the coordinates on the given location and returns it, so a fix can be built inline.
     */
    static AmapLocation fix(AmapLocation location, double lat, double lon) {
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** The scheduler's start made the ages of this test's store; the next test starts afresh. */
    @After
    public void dropAges() {
        AgeManager.instance = null;
    }

    @Test
    public void aFixInsideAServedFenceRunsItsLocatorsUntilItIsLeft() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        // One holder on the main looper serves as worker looper and core handler, so all posted
        // work runs when the test idles the main looper.
        LooperHolder main = new LooperHolder(Looper.getMainLooper());
        AppContext.workerLooper = main;
        LocationCore.handler = main;
        AppContext.providerFactory = new ProviderFactory();
        AppContext.locationDispatcher.start();
        File root = new File(app.getCacheDir(), "fences");
        new File(root, "specific").mkdirs();
        Files.write(new File(root, "specific/other").toPath(), ("not a fence\n"
                + "1,B000A7BD6C,39.90,39.92,116.39,116.41,8:1:1000:0;5:2:1000:0\n").getBytes(StandardCharsets.UTF_8));
        FenceFileServer server = new FenceFileServer(root);
        NetworkLocationServer network = new NetworkLocationServer();
        // Keeps the current config object so the end of the test can restore it with update.
        JSONObject config = ConfigProvider.ConfigStore.getInstance().config;
        // The fence URL points at the served "specific" directory. The gateway pair uses the value
        // network.start() returns, so Wi-Fi queries reach the local server.
        ConfigProvider.getInstance().update(new JSONObject().put("specific", new JSONObject()
                .put("enable", true).put("url", server.url() + "/specific/").put("locator", "_5_"))
                .put("gateway", new JSONObject().put("enable", true).put("domainpxy", true)
                        .put("domainpairs", "aps.example_" + network.start())));
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        ScanResult scan = new ScanResult();
        scan.BSSID = "00:00:00:00:03:e9";
        scan.level = -50;
        // ScanResult.timestamp is in microseconds since boot, so milliseconds times 1000 makes the
        // scan current.
        scan.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(wifiManager).setScanResults(Collections.singletonList(scan));
        // Registers the recorder under "8", so the fence file's locator 8 entry instantiates it.
        LocatorFactory.getInstance().put("8", RecordingLocator.class);
        SpecificFenceManager manager = SpecificFenceManager.create(main);
        List<AmapLocation> out = new ArrayList<>();
        manager.setListener(out::add);
        manager.startFence();

        // The first fix loads the file, the next two enter the fence.
        for (int i = 0; i < 3; i++) {
            manager.onLocationChanged(fix(new AmapLocation(), 39.91, 116.40));
            // Idling after each fix runs the file load and the fence entry that the fix posts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "5" is the locator named in the config, the Wi-Fi one.
        Locator wifi = LocatorManager.getInstance().get("5");
        RecordingLocator other = RecordingLocator.last;
        assertTrue(wifi.isRunning());
        assertEquals(1, other.getPriority());

        // At once the Wi-Fi locator's indoor fix (the server's answer for the place's access point)
        // comes out with the fence's POI, and the weaker locator, started too, stops.
        assertEquals(1, out.size());
        // No access point seen any more: no more indoor fixes.
        shadowOf(wifiManager).setScanResults(Collections.emptyList());
        assertEquals("B000A7BD6C", out.get(0).getPoiid());
        assertEquals("indoor", out.get(0).getProvider());
        assertFalse(other.running);
        // A weaker fix within the timeout is ignored; after it, every locator runs again.
        other.callback.onLocation(fix(new AmapLocation(), 39.91, 116.40));
        assertEquals(1, out.size());
        // Letting 3000 ms pass on the looper ends the timeout, and the weaker locator runs again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(other.running);

        // Three fixes outside leave the fence: its locators stop.
        for (int i = 0; i < 3; i++) {
            // No idle is needed here: the assertion shows leaving the fence stops its locators
            // within onLocationChanged.
            manager.onLocationChanged(fix(new AmapLocation(), 39.0, 116.0));
        }
        assertFalse(other.running);
        // Stops both local servers and restores the saved config, so later tests see the original
        // settings.
        server.stop();
        network.stop();
        ConfigProvider.getInstance().update(config);
    }
}
