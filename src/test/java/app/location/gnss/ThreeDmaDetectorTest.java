/*
 * Runs the GNSS SDK with its gnss3dma section enabled against a local file server that serves one
 * fence box and one model zip. A fix inside the box should load the model, and a fix outside
 * should clear it again. AppContext.algo.model3dma is polled as the signal. The SDK is stopped
 * after each test so that its looper and server state do not carry over.
 */
package app.location.gnss;

import static app.location.gnss.GnssTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.device.AppContext;
import fileserver.FenceFileServer;
import location.gnss.GnssSdk;

@RunWith(RobolectricTestRunner.class)
public class ThreeDmaDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final GnssSdk run = new GnssSdk();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    @Test
    public void enteringAServedFenceLoadsItsModelAndLeavingDestroysIt() throws Exception {
        File root = tmp.getRoot();
        // The box covers latitude 30 to 30.1 and longitude 116.3 to 116.5, and its md5id "abc"
        // matches the models/abc folder below.
        write(new File(root, "fences"), "[{\"fence\":\"" + box(30, 116.3, 30.1, 116.5) + "\",\"md5id\":\"abc\"}]");
        // The zip holds three entries, and the loaded model folder is later expected to list three
        // files.
        zip(new File(root, "models/abc/m.zip"), "a", "b", "c");
        FenceFileServer server = new FenceFileServer(root);
        // The fence and model URLs point at the local server, so the test needs no network access.
        run.start(new JSONObject().put("gnss3dma", new JSONObject()
                .put("enable", true).put("fence_url", server.url() + "/fences").put("model_url", server.url() + "/models")));
        run.sdk.setLocationScene(2);

        // the first fix fetches the fence file; a fix inside after it has arrived loads the model
        run.await("model loaded", () -> {
            try {
                // Latitude 30.05 lies inside the box's 30 to 30.1 range; the fix is sent again on
                // every poll until the model appears.
                run.gnss(30.05, 10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return AppContext.algo.model3dma != null;
        });
        assertEquals(3, new File(AppContext.algo.model3dma).list().length);

        // Latitude 31 is above the box's 30.1 maximum, so this fix is outside the fence.
        run.gnss(31, 10);
        run.await("model destroyed", () -> AppContext.algo.model3dma == null);
        server.stop();
    }
}
