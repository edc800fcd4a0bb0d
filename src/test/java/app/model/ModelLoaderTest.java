/*
 * Robolectric tests for model loading against a local ModelServer, which is started before each
 * test and stopped after it. A ModelLoader subclass fixes model id 0 and area level 3 and records
 * each onModelReady call. A DiffModelLoader subclass at area level 2 records the result code and,
 * on 200, the package contents. Answers are delivered on the main looper, so each load is followed
 * by an idle before the next.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.looper.LooperHolder;
import modelserver.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderTest {
    ModelServer server;
    final LooperHolder main = new LooperHolder(Looper.getMainLooper());
    final List<String> results = new ArrayList<>();

    @Before
    public void start() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        server = new ModelServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void settingsStoreTheETagAndAnUnchangedETagIsNotModified() {
        ModelLoader loader = new ModelLoader(main, "gnss_cn0_model", server.url()) {
            public int getModelId() { return 0; }
            public int getAreaLevel() { return 3; }
            public void onModelReady(boolean modified, long version, String setting) {
                results.add(modified + "," + version + "," + setting);
            }
        };
        loader.loadModel(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The second load goes out after the first answer stored ETag 3. It comes back as not
        // modified, with version 3 and an empty setting.
        loader.loadModel(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", loader.getETag());
        assertEquals(List.of("true,3,27.9,8.1,27.2,7.6", "false,3,"), results);
    }

    @Test
    public void packageOfTheAreaHoldingTheFixOrTheServersCode() {
        DiffModelLoader loader = new DiffModelLoader(main, "diff_model", server.url()) {
            public int getAreaLevel() { return 2; }
            public void onResult(int code, byte[] meta, byte[] obs, String config) {
                results.add(code + (code == 200 ? "," + new String(meta) + "," + new String(obs) + "," + config : ""));
            }
        };
        // Latitude 39.9 with longitude 116.4 lies in an area the server has a package for and
        // yields 200. Latitude 10 finds none and yields 404 with no data.
        for (double lat : new double[]{39.9, 10}) {
            AmapLocation fix = new AmapLocation("gps", 0, 0);
            fix.setLatitude(lat);
            fix.setLongitude(116.4);
            loader.load(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("200,meta-beijing,obs-beijing,{\"grid\":10}", "404"), results);
    }
}
