/*
 * Robolectric tests of the config store. Values passed to ConfigProvider.update are read back
 * through typed getters, missing or mistyped keys fall back to the caller's default, and the data
 * persists in the device store. A task registered with a looper handle is started on that looper,
 * then rerun there after each update.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigProvider.ConfigStore;
import app.device.AppContext;
import handler.LooperHandle;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    @Before
    public void setUp() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        // Clearing the static singleton makes getInstance build a fresh store from the device
        // store, so values from an earlier test cannot leak in.
        ConfigStore.instance = null;
    }

    @Test
    public void valuePutIntoTheConfigReadsBackTypedAndMissingKeysGiveTheDefault() throws Exception {
        ConfigProvider.getInstance().update(new JSONObject(
                "{\"dim\":6,\"gllt\":5000000000,\"gnssReset\":true,\"sysrecscene\":\"a\",\"age\":{\"max\":3}}"));
        ConfigStore store = ConfigStore.getInstance();
        assertEquals(6, store.getInt("dim", 15));
        assertEquals(5000000000L, store.getLong("gllt", 0));
        assertTrue(store.getBoolean("gnssReset", false));
        assertEquals("a", store.getString("sysrecscene", ""));
        assertEquals(3, store.getJson("age", null).getInt("max"));

        JSONObject def = new JSONObject();
        assertEquals(15, store.getInt("missing", 15));
        assertSame(def, store.getJson("missing", def));
        // Reading a key that holds a string as an int gives the default 0. Reading a number as
        // JSON returns the very default object, which is why assertSame is used.
        assertEquals(0, store.getInt("sysrecscene", 0));
        assertSame(def, store.getJson("dim", def));
        // The config is held on the device: a store opened anew reads it back.
        assertEquals(6, new ConfigStore(AppContext.storeFactory.getStore(ConfigProvider.STORE_NAME)).getInt("dim", 0));
    }

    @Test
    public void registeredTaskStartsAndRunsOnItsLooperAgainAfterEachUpdate() throws Exception {
        final List<String> calls = new ArrayList<>();
        ConfigProvider.getInstance().registerTask(new EventTask("heartbeat") {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onRun() {
                calls.add("run " + ConfigStore.getInstance().getJson("heartbeat", new JSONObject()).optInt("default_time", 0)
                        + (Looper.myLooper() == Looper.getMainLooper()));
            }
        }, new LooperHandle() {
            public boolean isQuitting() { return false; }
            public void quit() { }
            public void quitSafely() { }
            // The handle hands over the main looper, so the task's callbacks run there and each
            // "run" entry ends in "true".
            public Object getLooperObject() { return Looper.getMainLooper(); }
        });
        // Idling runs the start and the first run that registerTask queued; "heartbeat" is not set
        // yet, so default_time reads as 0.
        shadowOf(Looper.getMainLooper()).idle();
        ConfigProvider.getInstance().update(new JSONObject("{\"heartbeat\":{\"default_time\":30}}"));
        // The rerun after update is posted rather than run inline, so "run 30true" appears only
        // once the looper idles again.
        assertFalse(calls.contains("run 30true"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "run 0true", "run 30true"), calls);
    }
}
