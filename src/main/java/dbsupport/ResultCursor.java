package dbsupport;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * The rows a query gives back; the caller closes it.
 */
public class ResultCursor extends CursorWrapper {
    public ResultCursor(Cursor cursor) {
        super(cursor);
    }
}
