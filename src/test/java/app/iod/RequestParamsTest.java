/*
 * Checks how request params are built from the device ids and the header config, and what
 * fillParams does with keys that are already present. setUp resets the static device and header
 * state and installs a DeviceInfo with known ids; tearDown removes it.
 */
package app.iod;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.device.DeviceInfo;
import app.header.HeaderConfig;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {

    @Before
    public void setUp() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        // Static state left by other tests is cleared first, so the ids come only from the device
        // set up here.
        DeviceInfo.prefs = null;
        HeaderConfig.tid = HeaderConfig.adiu = HeaderConfig.diu = "";
        DeviceInfo device = new DeviceInfo(null);
        device.setAdiu("adiu-1");
        device.setTid("tid-1");
        HeaderConfig.setDataProvider(device);
        HeaderConfig.setSsid("my wifi");
        HeaderConfig.setChannel("ch");
    }

    @After
    public void tearDown() {
        HeaderConfig.setDataProvider(null);
    }

    @Test
    public void buildParamsGivesTheDefaultsWithTheDeviceIds() throws Exception {
        JSONObject params = RequestParams.buildParams();
        assertEquals("adiu-1", params.getString("adiu"));
        assertEquals("tid-1", params.getString("tid"));
        assertEquals("ch", params.getString("channel"));
        // The SSID is form-encoded, so its space becomes a plus.
        assertEquals("my+wifi", params.getString("dibv"));
        assertEquals("Unknown", params.getString("die"));
        assertEquals(1, params.getInt("upcolmobile"));
    }

    @Test
    public void fillParamsFillsOnlyMissingKeys() throws Exception {
        // The four keys cover separate cases: adiu, already set, keeps its value; the empty tid is
        // filled from the device; the empty did stays empty; and netloc's 5 is replaced with 0.
        JSONObject params = new JSONObject().put("adiu", "mine").put("tid", "").put("did", "").put("netloc", "5");
        RequestParams.fillParams(params);
        assertEquals("mine", params.getString("adiu"));
        assertEquals("tid-1", params.getString("tid"));
        assertEquals("", params.getString("did"));
        assertEquals("0", params.getString("netloc"));
    }
}
