/*
 * Checks GnssFenceRestrictor against a served file of fence pairs, each a GNSS box paired with a
 * wider network box. A GNSS fix is rejected only when it lies inside a GNSS fence and the latest
 * network fix lies inside the paired network fence; network fixes come in through networkCallback.
 * Starting the restrictor again loads the file afresh, so a replaced pair no longer applies.
 */
package app.location.gnss;

import static app.location.gnss.GnssTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.amap.location.support.bean.location.AmapLocationNetwork;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import fileserver.FenceFileServer;
import location.age.AgeManager;

@RunWith(RobolectricTestRunner.class)
public class GnssFenceRestrictorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkFenceRejectsOnlyInsideAServedFencePair() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        // The network locator is started so the restrictor can request a network fix.
        AppContext.networkLocator.start();
        // The GNSS box spans 30 to 30.1 N and 120 to 120.1 E, and the network box 30 to 30.2 N and
        // 120 to 120.2 E, so 30.15, 120.15 lies only in the network box.
        write(new File(tmp.getRoot(), "restrictor"), "[{\"gps\":\"" + box(30, 120, 30.1, 120.1)
                + "\",\"net\":\"" + box(30, 120, 30.2, 120.2) + "\",\"md5id\":\"r1\"}]");
        FenceFileServer server = new FenceFileServer(tmp.getRoot());
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("restrictor",
                new JSONObject().put("enable", true).put("url", server.url() + "/restrictor")));
        GnssFenceRestrictor restrictor = new GnssFenceRestrictor();
        restrictor.start(looper(), true);

        // inside the GNSS fence with no network fix yet: a network fix is requested and awaited
        await(() -> restrictor.checkFence(fix("gps", 30.05, 120.05)) == 3);
        restrictor.networkCallback.onNetworkLocation(network(30.15, 120.15), null);
        // With both fixes inside their boxes the GNSS fix is rejected with 1; at 30.5 N it is
        // outside its box and passes with 2.
        assertEquals(1, restrictor.checkFence(fix("gps", 30.05, 120.05)));
        assertEquals(2, restrictor.checkFence(fix("gps", 30.5, 120.05)));
        // a network fix outside the paired network fence lets the GNSS fix pass
        restrictor.networkCallback.onNetworkLocation(network(31, 121), null);
        assertEquals(2, restrictor.checkFence(fix("gps", 30.05, 120.05)));

        // started again, it loads the file as the server now has it: the removed fence is gone
        write(new File(tmp.getRoot(), "restrictor"), "[{\"gps\":\"" + box(40, 116, 40.1, 116.1)
                + "\",\"net\":\"" + box(40, 116, 40.2, 116.2) + "\",\"md5id\":\"r2\"}]");
        // This is the same start call as before, but the file now holds only the r2 pair near 40
        // N, 116 E.
        restrictor.start(looper(), true);
        restrictor.networkCallback.onNetworkLocation(network(40.15, 116.15), null);
        await(() -> restrictor.checkFence(fix("gps", 40.05, 116.05)) == 1);
        restrictor.networkCallback.onNetworkLocation(network(30.15, 120.15), null);
        assertEquals(2, restrictor.checkFence(fix("gps", 30.05, 120.05)));
        server.stop();
        // the scheduler's AgeManager holds this test's application stores
        AgeManager.instance = null;
    }

    /**
     * Builds a network fix that has only a position, which is all the fence check reads here.
     */
    static AmapLocationNetwork network(double lat, double lon) {
        AmapLocationNetwork loc = new AmapLocationNetwork();
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }
}
