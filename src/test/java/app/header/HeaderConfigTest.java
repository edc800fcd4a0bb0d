/*
 * Tests HeaderConfig. buildHeader yields "in=" with URL-encoded Base64 of deflated query
 * parameters, then fixed trailing fields. The parameters carry the identity, a signature, the
 * extra params and the per-call extras. A second test shows empty identity fields filled from a
 * DeviceInfo data provider, and setAdiu writing through to that provider.
 */
package app.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.device.AppVersion;
import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class HeaderConfigTest {

    @Test
    public void buildsEncodedHeaderWithIdentityAndExtras() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        HeaderConfig.setDiu("diu-1");
        HeaderConfig.setAdiu("adiu-1");
        HeaderConfig.setTid("tid 1");
        HeaderConfig.setChannel("amap");
        HeaderConfig.setExtraParams(Collections.singletonMap("lang", "zh cn"));
        // "c1" shows up as csid in the trailing fields, and the extras map is appended after the
        // other parameters.
        String header = HeaderConfig.buildHeader(true, "c1", Collections.singletonMap("gpscache", "1#2"));

        assertTrue(header, header.startsWith("in=") && header.endsWith("&ent=2&is_bin=1&csid=c1&appstartid=test"));
        // The "in" value runs to the first '&'. It is URL-decoded, Base64-decoded without line
        // wrapping, then inflated as zlib data.
        String in = URLDecoder.decode(header.substring(3, header.indexOf('&')), "UTF-8");
        String params = new String(new InflaterInputStream(new ByteArrayInputStream(
                Base64.decode(in, Base64.NO_WRAP))).readAllBytes(), StandardCharsets.UTF_8);
        // Spaces in identity and extra params become '+', as in form encoding, while the extras'
        // "1#2" appears unencoded. The sign is computed from the channel, the raw tid and an empty
        // string, and precedes the extras.
        assertTrue(params, params.contains("&adiu=adiu-1&") && params.contains("&diu=diu-1&")
                && params.contains("&channel=amap&") && params.contains("&tid=tid+1&")
                && params.contains("&sign=" + AppContext.signer.sign("amap", "tid 1", "") + "&lang=zh+cn&gpscache=1#2"));
    }

    @Test
    public void identityIsFilledLazilyFromTheDeviceProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // As the SDK's start-up does.
        AppContext.setAppContext(app);
        DeviceInfo.prefs = null;
        AppVersion.loaded = false;
        // Emptying the cached statics makes each getter fall back to the data provider set below.
        HeaderConfig.tid = HeaderConfig.adiu = HeaderConfig.model = HeaderConfig.sdkInfo = HeaderConfig.packageName = "";
        DeviceInfo device = new DeviceInfo(null);
        device.setTid("tid-1");
        HeaderConfig.setDataProvider(device);

        assertEquals("tid-1", HeaderConfig.getTid());
        assertEquals(Build.MODEL, HeaderConfig.getModel());
        assertEquals(Build.VERSION.SDK_INT, HeaderConfig.getSdkInt());
        HeaderConfig.setAdiu("adiu-2");
        assertEquals("adiu-2", device.getAdiu());
        String[] version = AppVersion.getVersionInfo();
        // sdkInfo is the label (index 2) plus versionName (index 0), then a comma and the package
        // name.
        assertEquals(version[2] + version[0] + "," + app.getPackageName(), HeaderConfig.getSdkInfo());
        // Unsets the provider so later tests do not read through this DeviceInfo.
        HeaderConfig.setDataProvider(null);
    }
}
