package app.location.gnss;

import static app.location.gnss.GnssTestSupport.*;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location2.LocationServiceImpl;
import app.location2.SdkHost;
import fileserver.FenceFileServer;

@RunWith(RobolectricTestRunner.class)
public class ThreeDmaDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void enteringAServedFenceLoadsItsModelAndLeavingDestroysIt() throws Exception {
        LocationServiceImpl sdk = SdkHost.init();
        sdk.setLocationScene(2);
        SdkHost.sync(sdk);
        File root = tmp.getRoot();
        write(new File(root, "fences"), "[{\"fence\":\"" + box(30, 120, 30.1, 120.1) + "\",\"md5id\":\"abc\"}]");
        zip(new File(root, "models/abc/m.zip"), "a", "b", "c");
        FenceFileServer server = new FenceFileServer(root);
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("gnss3dma", new JSONObject()
                .put("enable", true).put("fence_url", server.url() + "/fences").put("model_url", server.url() + "/models")));
        GnssAlgoManager manager = new GnssAlgoManager();
        manager.start2(true);

        // the first fix fetches the fence file; a fix inside after it has arrived loads the model
        await(() -> {
            manager.onLocation(fix("gps", 30.05, 120.05));
            return AppContext.algo.model3dma != null;
        });
        assertEquals(3, new File(AppContext.algo.model3dma).list().length);

        manager.onLocation(fix("gps", 31, 121));
        await(() -> AppContext.algo.model3dma == null);
        server.stop();
        sdk.workThread.quitSafely();
    }
}
