package gnss.solver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.ephemeris.EphemerisListener;
import app.ephemeris.EphemerisManager;
import app.location.gnss.GnssTestSupport;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTrackerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void navigationIsOkOnceAnEphemerisFileLoads() throws Exception {
        EphemerisTracker tracker = new EphemerisTracker(GnssTestSupport.looper());
        tracker.register();
        File empty = tmp.newFile("empty.nav");
        File nav = tmp.newFile("brdc.nav");
        Files.write(nav.toPath(), "ephemeris".getBytes());

        EphemerisListener listener = tracker.ephemerisListener;
        assertTrue(EphemerisManager.getInstance().listeners.containsKey(listener));
        listener.onEphemerisReady(empty.getPath(), "x");
        assertFalse(tracker.isNavOk());
        listener.onEphemerisReady(nav.getPath(), "x");
        assertTrue(tracker.isNavOk());
        tracker.unregister();
        assertFalse(tracker.isNavOk());
    }
}
