/*
 * Test helpers for the GNSS tests: they start a looper thread, poll a condition until it holds,
 * write the fence list and model zip files a local file server hands out, and build location fixes
 * with only provider, latitude and longitude set.
 */
package app.location.gnss;

import static org.junit.Assert.assertTrue;

import com.amap.location.support.bean.location.AmapLocation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.looper.LooperThread;
import android.util.Base64;
import handler.LooperHandle;

/** Loopers, fence files and fixes for the GNSS tests. */
public class GnssTestSupport {
    /**
     * Starts a new LooperThread named "gnsstest" and returns the looper handle it creates for that
     * running thread.
     */
    public static LooperHandle looper() {
        LooperThread thread = new LooperThread("gnsstest", 0, null);
        thread.start();
        return thread.getOrCreateLooper();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition up to 250 times, 20 ms apart, so it waits about five seconds at
        // most.
        for (int k = 0; k < 250 && !condition.getAsBoolean(); k++) {
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition that never became true fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    /** A served fence box in the files' Base64 "minLat,minLon,maxLat,maxLon" form. */
    public static String box(double minLat, double minLon, double maxLat, double maxLon) {
        // Flag 2 is Base64.NO_WRAP, so the encoded box has no line breaks and fits inside a JSON
        // string.
        return Base64.encodeToString((minLat + "," + minLon + "," + maxLat + "," + maxLon).getBytes(), 2);
    }

    public static File write(File file, String text) throws Exception {
        // Creates missing parent directories first, so nested paths under a temporary root can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    public static void zip(File file, String... names) throws Exception {
        file.getParentFile().mkdirs();
        // Each entry's content is its own name, so zip(file, "a", "b", "c") yields three small
        // entries.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
    }

    public static AmapLocation fix(String provider, double lat, double lon) {
        // Only latitude and longitude are set afterwards; every other field keeps the value the
        // constructor gives it.
        AmapLocation loc = new AmapLocation(provider, 0, 0);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        return loc;
    }
}
