/*
 * Checks how the approximate-location state is refreshed from granted permissions, both through a
 * vendor-specific permission and through the platform's coarse-without-fine rule. It also checks
 * that system properties are read with a default when unset.
 */
package app.location.dim;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import app.device.AppContext;

@RunWith(RobolectricTestRunner.class)
public class DimLocatorTest {

    @Test
    public void approximateLocationFollowsTheVendorPermission() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // The state is read only after a refresh, which picks up any permissions granted since the
        // last one.
        HuaweiDimLocator.refreshApproximateLocation();
        assertFalse(HuaweiDimLocator.isApproximateLocationAllowed());
        shadowOf(app).grantPermissions("com.huawei.permission.ACCESS_APPROXIMATELY_LOCATION");
        HuaweiDimLocator.refreshApproximateLocation();
        assertTrue(HuaweiDimLocator.isApproximateLocationAllowed());

        // Android 11+: coarse without fine is approximate.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        Api30Compat.refreshApproximateLocation();
        assertTrue(Api30Compat.isApproximateLocationAllowed());
        // Once fine is also granted, location is precise, so approximate turns off.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Api30Compat.refreshApproximateLocation();
        assertFalse(Api30Compat.isApproximateLocationAllowed());
    }

    @Test
    public void systemPropertyIsReadWithItsDefault() {
        // Unset, the navi extend property reads false; overriding it to true flips the result.
        assertFalse(SystemPropertyHelper.isNaviExtendEnabled());
        ShadowSystemProperties.override("ro.config.huawei_navi_extend", "true");
        assertTrue(SystemPropertyHelper.isNaviExtendEnabled());
        // A key with no value returns the default passed in.
        assertTrue(SystemPropertyHelper.getBooleanProperty("ro.no.such.key", true));
    }
}
