/*
 * Checks that the ephemeris tracker reports navigation data as ready once the file served from a
 * temporary folder has loaded, and not ready after unregistering. After the server stops, a new
 * registration becomes ready again from the kept file. The cloud config points the ephemeris URL
 * at the local server, and the manager's path field is cleared before the first registration.
 */
package gnss.solver;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.ephemeris.EphemerisManager;
import app.location.gnss.GnssTestSupport;
import fileserver.FenceFileServer;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTrackerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void navigationIsOkOnceTheServedFileLoadsAndAgainFromTheKeptFile() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        FenceFileServer server = new FenceFileServer(tmp.getRoot());
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("ephemeris",
                new JSONObject().put("url", server.url() + "/brdc.nav")));
        EphemerisManager.getInstance().path = null;
        EphemerisTracker tracker = new EphemerisTracker(GnssTestSupport.looper());
        tracker.register();
        GnssTestSupport.await(tracker::isNavOk);
        tracker.unregister();
        // Unregistering drops the ready state, so the second wait can only pass through the new
        // registration.
        assertFalse(tracker.isNavOk());

        // with the server gone, a new registration is told of the kept file
        server.stop();
        tracker.register();
        GnssTestSupport.await(tracker::isNavOk);
        tracker.unregister();
    }
}
