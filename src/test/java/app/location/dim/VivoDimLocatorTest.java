/*
 * Checks the vendor's fuzzy-location path. A test content provider, registered under the vendor
 * permission manager's authority, lists this app, so the approximate flag turns on. With the
 * manufacturer set to that vendor, the GNSS provider takes a fix's accuracy from its flAcc extra.
 */
package app.location.dim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.device.AppContext;
import app.location.provider.SystemGnssProvider;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class VivoDimLocatorTest {

    /** The vivo permission manager's table of apps with fuzzy location. */
    public static class FuzzyLocationApps extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are whatever the caller requests, and the single row gives the package
            // app.location with the value 1.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"app.location", 1});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void fuzzyLocationGivesVivoFixesTheVendorAccuracy() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        Robolectric.setupContentProvider(FuzzyLocationApps.class, "com.vivo.permissionmanager.provider.permission");
        VivoDimLocator.refreshApproximateLocation();
        assertTrue(VivoDimLocator.isApproximateLocationAllowed());

        // Setting the manufacturer sends buildLocation down the vendor path that reads the extras.
        ShadowBuild.setManufacturer("vivo");
        Location fix = new Location("gps");
        fix.setAccuracy(5f);
        Bundle extras = new Bundle();
        extras.putString("flAcc", "1500");
        fix.setExtras(extras);
        // The flAcc extra of 1500 replaces the fix's own accuracy of 5 m.
        assertEquals(1500f, new SystemGnssProvider().buildLocation(fix).getAccuracy(), 0f);
        // With no value to parse, the accuracy falls back to 2000.
        assertEquals(2000f, VivoDimLocator.parseFlAccuracy(null), 0f);
    }
}
