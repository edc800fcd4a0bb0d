/*
 * Wraps an SQLiteOpenHelper so that tables are created and upgraded through a DatabaseCallback,
 * and a statement on a missing table surfaces as TableNotExistException. The helper opens the file
 * lazily on the first db() call. While the file is opening, onConfigure stores the handle in
 * opening and onOpen clears it, so statements the callback issues from onCreate or onUpgrade run
 * on that handle instead of re-entering getWritableDatabase. The callback must be set before the
 * first statement, or the create and upgrade steps are skipped.
 */
package dbsupport;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.amap.location.support.db.TableNotExistException;

import java.util.List;

/**
 * One SQLite database file. It is opened on first use, after the callback is set, so the
 * callback's create and upgrade steps run then. A statement on a missing table throws
 * TableNotExistException. Calls are serialised on this object.
 */
public class SqlDatabase {
    public final SQLiteOpenHelper helper;
    /**
     * Read without a lock inside the helper's hooks; while it is null, a new or changed file is
     * opened with nothing created or migrated.
     */
    public DatabaseCallback callback;
    /** The database being opened, used by statements the callback runs while it opens. */
    public SQLiteDatabase opening;

    public SqlDatabase(Context context, String name, int version) {
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override public void onConfigure(SQLiteDatabase db) {
                opening = db;
            }

            @Override public void onCreate(SQLiteDatabase db) {
                if (callback != null) {
                    callback.onCreate();
                }
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (callback != null) {
                    callback.onUpgrade(oldVersion, newVersion);
                }
            }

            @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (callback != null) {
                    callback.onDowngrade(oldVersion, newVersion);
                }
            }

            @Override public void onOpen(SQLiteDatabase db) {
                opening = null;
            }
        };
    }

    public synchronized void setCallback(DatabaseCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the handle that is still opening when called from a callback, and otherwise the
     * helper's writable database, which the first call opens.
     */
    public SQLiteDatabase db() {
        return opening != null ? opening : helper.getWritableDatabase();
    }

    /**
     * Matches SQLite's "no such table" message text. Any other SQLiteException, or one with no
     * message, is returned unchanged for the caller to throw.
     */
    public static RuntimeException missingTable(String table, SQLiteException e) {
        String message = e.getMessage();
        if (message != null && message.contains("no such table")) {
            return new TableNotExistException(table, e);
        }
        return e;
    }

    public synchronized void execSQL(String sql) {
        db().execSQL(sql);
    }

    /**
     * Same as execSQL, with no missing-table mapping.
     */
    public synchronized void createTable(String sql) {
        db().execSQL(sql);
    }

    public synchronized long insert(String table, RowValues values) {
        try {
            return db().insertOrThrow(table, null, values.values);
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }

    /** Inserts every row of the list, each a RowValues, in one transaction: all or none. */
    public synchronized <T> void insertAll(String table, List<T> list) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (T row : list) {
                // Each element is cast to RowValues, so an element of any other type throws
                // ClassCastException. That ends the transaction without the success mark, which
                // rolls it back.
                db.insertOrThrow(table, null, ((RowValues) row).values);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        } finally {
            // Runs on success and on failure alike; without setTransactionSuccessful it rolls
            // every row back.
            db.endTransaction();
        }
    }

    public synchronized ResultCursor query(String table, String[] projection, String where,
                                           String[] whereArgs, String groupBy, String orderBy) {
        try {
            // The having clause is always null; the cursor stays open and is the caller's to
            // close.
            return new ResultCursor(db().query(table, projection, where, whereArgs, groupBy, null, orderBy));
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }

    /**
     * table only names the table in a TableNotExistException; the SQL alone decides what is read.
     */
    public synchronized ResultCursor rawQuery(String sql, String table, String[] whereArgs) {
        try {
            return new ResultCursor(db().rawQuery(sql, whereArgs));
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }

    public synchronized long count(String table) {
        try {
            return DatabaseUtils.queryNumEntries(db(), table);
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }

    public synchronized int delete(String table, String where, String[] whereArgs) {
        try {
            return db().delete(table, where, whereArgs);
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }

    public synchronized int update(String table, RowValues values, String where, String[] whereArgs) {
        try {
            return db().update(table, values.values, where, whereArgs);
        } catch (SQLiteException e) {
            throw missingTable(table, e);
        }
    }
}
