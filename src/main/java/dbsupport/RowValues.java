package dbsupport;

import android.content.ContentValues;

/**
 * The column values of one row to insert or update.
 */
public class RowValues {
    public final ContentValues values = new ContentValues();

    /** Takes a String, a byte[] or a whole number; any other value is stored as its text. */
    public RowValues put(String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof byte[]) {
            values.put(column, (byte[]) value);
        } else if (value instanceof Integer || value instanceof Long) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
        return this;
    }
}
