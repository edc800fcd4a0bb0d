/*
 * Checks that DBProvider inserts, counts, updates, deletes and queries rows in the log table. It
 * also checks that after a table is dropped, the next insert returns 0 and the insert after it
 * succeeds.
 */
package storage.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import dbsupport.ResultCursor;
import dbsupport.RowValues;

@RunWith(RobolectricTestRunner.class)
public class DBProviderTest {

    @Test
    public void storesRowsAndRebuildsAMissingTable() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        // Clearing the singleton makes getInstance build a new provider on this test's application
        // context.
        DBProvider.instance = null;
        DBProvider db = DBProvider.getInstance();

        assertTrue(db.insert("log", new RowValues().put("type", 3).put("content", "a").put("time", 5L)) > 0);
        db.insert("log", new RowValues().put("type", 4).put("content", "b").put("time", 6L));
        assertEquals(2, db.count("log"));
        // Only the type-4 row matches, so one row is updated, and deleting type 3 leaves just "c".
        assertEquals(1, db.update("log", new RowValues().put("content", "c"), "type = ?", new String[] {"4"}));
        assertEquals(1, db.delete("log", "type = ?", new String[] {"3"}));
        // With null selection, grouping and order, the query reads every row; try-with-resources
        // closes the cursor.
        try (ResultCursor rows = db.query("log", new String[] {"content"}, null, null, null, null)) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("c", rows.getString(0));
        }

        // A missing table gives 0 for the call and is built again for the next one.
        db.execSql("drop table data_block");
        RowValues block = new RowValues().put("type", 1).put("data", new byte[] {7}).put("time", 1L);
        assertEquals(0, db.insert("data_block", block));
        assertTrue(db.insert("data_block", block) > 0);
    }
}
