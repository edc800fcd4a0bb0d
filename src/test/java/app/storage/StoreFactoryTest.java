/*
 * Robolectric tests of stores from AppContext.storeFactory. Values written through one store are
 * read back through a new store opened under the same name. The tests cover each value type, the
 * default for a missing key, and a removal made without apply.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;

@RunWith(RobolectricTestRunner.class)
public class StoreFactoryTest {

    @Before
    public void setUp() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void valuesWrittenThroughTheFactoryReadBackFromANewStore() {
        KeyValueStore store = AppContext.storeFactory.getStore("sp_test");
        store.putString("s", "text");
        store.putInt("i", 7);
        // 2^40 does not fit in an int, so reading it back shows the long is kept in full.
        store.putLong("l", 1L << 40);
        store.putFloat("f", 1.5f);
        // 0.1 is compared with zero tolerance, so the double must come back exactly rather than
        // rounded through a float.
        store.putDouble("d", 0.1);
        store.putBoolean("b", true);
        store.apply();

        KeyValueStore reopened = AppContext.storeFactory.getStore("sp_test");
        assertEquals("text", reopened.getString("s", null));
        assertEquals(7, reopened.getInt("i", 0));
        assertEquals(1L << 40, reopened.getLong("l", 0));
        assertEquals(1.5f, reopened.getFloat("f", 0), 0);
        assertEquals(0.1, reopened.getDouble("d", 0), 0);
        assertTrue(reopened.getBoolean("b", false));
        // Six keys were written and six come back, so getAll shows no extra entries.
        assertEquals(6, reopened.getAll().size());
        assertEquals(2.5, reopened.getDouble("missing", 2.5), 0);
    }

    @Test
    public void removeTakesEffectWithoutApply() {
        KeyValueStore store = AppContext.storeFactory.getStore("sp_test");
        store.putString("kept", "1");
        store.putString("gone", "2");
        store.apply();
        // No apply follows the removal, yet the reopened store no longer has the key.
        store.remove("gone");

        KeyValueStore reopened = AppContext.storeFactory.getStore("sp_test");
        assertFalse(reopened.getAll().containsKey("gone"));
        assertEquals("1", reopened.getString("kept", null));
    }
}
