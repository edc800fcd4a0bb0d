/*
 * Tests DeviceInfo's identifiers. Setters store each id encoded with Codec in the "sp_common"
 * preferences, and getters decode it. A disabled config or an undecodable value reads as "". The
 * app version and label come from the package manager once AppContext has an application. setUp
 * clears the cached preferences so each DeviceInfo reopens them.
 */
package app.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.net.Codec;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // Dropping the static preferences forces the next DeviceInfo to reopen "sp_common" on the
        // current application.
        DeviceInfo.prefs = null;
    }

    @Test
    public void idsAreKeptEncodedInSpCommonAndReadBackDecoded() {
        DeviceInfo info = new DeviceInfo(null);
        info.setTid("tid-1");
        info.setAdiu("adiu-1");
        info.setAdcode("110000");
        info.setOaid("oaid-1");
        // As the assertions below show, the empty tid does not replace the stored "tid-1".
        info.setTid("");

        SharedPreferences stored = app.getSharedPreferences("sp_common", 0);
        // The stored form is the Codec encoding, not the plain text, so the getters must decode.
        assertEquals(Codec.encode("tid-1"), stored.getString("tid", null));
        assertEquals(Codec.encode("oaid-1"), stored.getString("oaid", null));
        assertEquals("tid-1", info.getTid());
        assertEquals("adiu-1", info.getAdiu());
        assertEquals("110000", info.getAdcode());
        assertEquals("oaid-1", info.getOaid());
        assertEquals(Build.MODEL, info.getModel());
        assertEquals(Build.BRAND, info.getBrand());
        assertEquals(app.getPackageName(), info.getPackageName());
    }

    @Test
    public void disabledConfigOrUnreadableValueGivesEmpty() {
        new DeviceInfo(null).setTid("tid-1");
        DeviceInfo.Config config = new DeviceInfo.Config();
        config.enabled = false;
        // "tid-1" is stored by the line above, yet a config with enabled false yields "".
        assertEquals("", new DeviceInfo(config).getTid());

        // A raw value that Codec cannot decode reads as "". oaid was never stored in this test, so
        // it also reads as "".
        app.getSharedPreferences("sp_common", 0).edit().putString("adiu", "not base64 !").commit();
        assertEquals("", new DeviceInfo(null).getAdiu());
        assertEquals("", new DeviceInfo(null).getOaid());
    }

    @Test
    public void appVersionAndLabelComeFromThePackageOnceTheContextIsSet() throws Exception {
        // Clearing the context and the cached version makes getAppVersion return the three-empty
        // placeholder, since nothing can be loaded.
        AppContext.appContext = null;
        AppVersion.loaded = false;
        AppVersion.versionInfo = new String[]{"", "", ""};
        assertArrayEquals(new String[]{"", "", ""}, new DeviceInfo(null).getAppVersion());

        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        pkg.versionName = "2.4.1";
        pkg.versionCode = 241;
        pkg.applicationInfo.nonLocalizedLabel = "Maps";
        // The shadow package manager now reports the edited PackageInfo. Setting the context again
        // lets the version load as {versionName, versionCode, label}.
        shadowOf(app.getPackageManager()).installPackage(pkg);
        AppContext.setAppContext(app);
        assertArrayEquals(new String[]{"2.4.1", "241", "Maps"}, new DeviceInfo(null).getAppVersion());
    }
}
