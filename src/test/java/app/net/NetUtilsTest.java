package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    @Test
    public void codecReadsBackWhatItStored() {
        String id = "tid-\u5b9a\u4f4d=1/2";
        assertEquals(id, Codec.decode(Codec.encode(id)));
    }

    @Test
    public void unzipWritesEntriesAndKeepsFilesUnlessOverwrite() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        File dest = new File(FileUtils.baseDir, "out");
        dest.mkdirs();
        File zip = new File(dest, "m.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("model/a.txt"));
            out.write("new\nline".getBytes(StandardCharsets.UTF_8));
        }
        File a = new File(dest, "model/a.txt");
        FileUtils.unzip(zip.getPath(), dest.getPath(), false);
        assertEquals("new\nline", FileUtils.readString(a));
        try (FileOutputStream old = new FileOutputStream(a)) {
            old.write("old".getBytes(StandardCharsets.UTF_8));
        }
        FileUtils.unzip(zip.getPath(), dest.getPath(), false);
        assertEquals("old", FileUtils.readString(a));
        FileUtils.unzip(zip.getPath(), dest.getPath(), true);
        assertEquals(2, FileUtils.readLines(a).size());
        assertNull(FileUtils.readString(new File(dest, "missing")));
    }

    @Test
    public void distanceTakesLatitudeFirst() {
        // One degree of longitude at 60 degrees north is about half of one degree of latitude.
        assertEquals(55_700, GeoUtils.distance(60, 10, 60, 11), 300);
        assertEquals(111_000, GeoUtils.distance(60, 10, 61, 10), 700);
    }

    static class Base {
        int satNum = 3;
    }

    static class Bean extends Base {
        boolean valid = true;
        double[] values = {1.5, Double.NaN};
        Base inner = new Base();
    }

    @Test
    public void beanBytesHoldInheritedAndNestedFields() throws Exception {
        JSONObject json = new JSONObject(new String(BeanSerializer.toBytes(new Bean()), StandardCharsets.UTF_8));
        assertEquals(3, json.getInt("satNum"));
        assertEquals("NaN", json.getJSONArray("values").getString(1));
        assertEquals(3, json.getJSONObject("inner").getInt("satNum"));
    }
}
