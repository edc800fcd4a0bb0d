package location.indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.amap.location.fusion.original.specific.LocatorManager;
import com.amap.location.support.bean.location.AmapLocation;
import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.amap.location.support.location.LocatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import core.LocationCore;
import geo.offset.CoordinateOffset;
import location.age.AgeManager;

@RunWith(RobolectricTestRunner.class)
public class IndoorProviderTest {
    /** A network fix: HD Bluetooth, indoor Wi-Fi (retype -1, resubtype 3), outdoor, or without coordinates. */
    static AmapLocationNetwork fix(String kind) {
        AmapLocationNetwork location = new AmapLocationNetwork();
        location.setLatitude(kind.equals("none") ? 0 : 39.9087);
        location.setLongitude(kind.equals("none") ? 0 : 116.3975);
        location.setHDBluetoothLocation(kind.equals("blue"));
        location.setRetype(kind.equals("wifi") || kind.equals("none") ? "-1" : "1");
        location.setResubtype(kind.equals("wifi") || kind.equals("none") ? "3" : "0");
        return location;
    }

    /** What locator id makes of each kind of fix, as "kind:loc_code,". */
    static String run(String id) {
        IndoorProviderBase locator = (IndoorProviderBase) LocatorManager.getInstance().getOrCreate(id);
        List<AmapLocation> out = new ArrayList<>();
        locator.setCallback(out::add);
        locator.start();
        assertTrue(locator.locationSink.highAccuracy);
        StringBuilder result = new StringBuilder();
        for (String kind : new String[]{"blue", "wifi", "outdoor", "none"}) {
            out.clear();
            locator.locationSink.onNetworkLocation(fix(kind), null);
            for (AmapLocation location : out) {
                assertEquals("indoor", location.getProvider());
                double[] gcj = CoordinateOffset.transformOffset(116.3975, 39.9087);
                assertEquals(gcj[1], location.getOptAttrDouble("gcjlat", 0), 1e-9);
                assertEquals(gcj[0], location.getOptAttrDouble("gcjlng", 0), 1e-9);
                result.append(kind).append(':').append(location.getOptAttrInt("loc_code", 0)).append(',');
            }
        }
        locator.stop();
        return result.toString();
    }

    /** The scheduler's start made the ages of this test's store; the next test starts afresh. */
    @After
    public void dropAges() {
        AgeManager.instance = null;
    }

    @Test
    public void eachLocatorTurnsItsKindOfNetworkFixIntoAnIndoorFix() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        LocationCore.handler = AppContext.workerLooper;
        AppContext.providerFactory = new ProviderFactory();
        AppContext.locationDispatcher.start();
        LocatorFactory.getInstance().put("3", BlueIndoorProvider.class);
        LocatorFactory.getInstance().put("5", WifiIndoorProvider.class);
        LocatorFactory.getInstance().put("6", FusionIndoorProvider.class);
        assertEquals("blue:3,", run("3"));
        assertEquals("wifi:5,", run("5"));
        // Fusion takes both; its Bluetooth fixes carry no loc_code.
        assertEquals("blue:0,wifi:6,", run("6"));
    }
}
