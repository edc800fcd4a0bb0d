/*
 * Holds one process-wide SqlDatabase, created lazily through the double-checked getInstance, and
 * wraps its operations. The database callback builds the five tables on create and on upgrade.
 * Each wrapper catches TableNotExistException, logs it, calls retryCreateTables and returns 0 or
 * null instead of a result. The failed statement is not rerun, so only the caller's next call can
 * see the rebuilt tables.
 */
package storage.db;

import app.header.HeaderConfig;

import schema.SqlTemplates;

import dbsupport.DatabaseCallback;
import dbsupport.ResultCursor;
import dbsupport.RowValues;
import dbsupport.SqlDatabase;

import com.amap.location.support.db.TableNotExistException;

import app.log.Logger;

import app.device.AppContext;

import java.util.List;

public class DBProvider {

    public SqlDatabase database;

    /**
     * Never reset, so the retry cap covers the whole life of the instance, not each failure.
     */
    public int retryCount;

    /**
     * Volatile, so a thread that skips the lock in getInstance still sees a fully constructed
     * instance.
     */
    public static volatile DBProvider instance;

    public static Object LOCK = new Object();

    public DBProvider() {
        openDatabase();
    }

    /**
     * If construction throws, the Throwable is logged and null is returned. Because instance stays
     * null, the next call tries again.
     */
    public static DBProvider getInstance() {
        try {
            if (instance == null) {
                synchronized (LOCK) {
                    if (instance == null) {
                        instance = new DBProvider();
                    }
                }
            }

        } catch (Throwable e) {
            Logger.d("DBProvider","pellaza database error:", e);
        }
        return instance;
    }

    /**
     * The file name joins the build number with "_pellaza.db", so builds with different numbers
     * open different files. The callback rebuilds tables on create and upgrade but does nothing on
     * downgrade.
     */
    public void openDatabase() {
        database = AppContext.databaseFactory.open(HeaderConfig.getBuildNumber()
                + "_" + "pellaza.db",2);

        database.setCallback(new DatabaseCallback(){
            @Override
            public void onCreate() {
                ensureTables(DBProvider.this);
            }

            @Override
            public void onUpgrade(int oldVersion, int newVersion) {
                ensureTables(DBProvider.this);
            }

            @Override
            public void onDowngrade(int oldVersion, int newVersion) {

            }
        });
    }

    public void execSql(String sql){
        database.execSQL(sql);
    }

    /**
     * Synchronized, so concurrent retries do not interleave. It does nothing when database is
     * null. The count table is defined inline and the other four come from SqlTemplates. An
     * exception is logged, and any tables after the failing one are skipped.
     */
    public final synchronized void createTables() {
        try {
            if (database != null) {
                database.createTable("create table if not exists count (ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, type integer, value integer, time long)");
                database.createTable(SqlTemplates.createTableSql("event"));
                database.createTable(SqlTemplates.createTableSql("key_log"));
                database.createTable(SqlTemplates.createTableSql("log"));
                database.createTable(SqlTemplates.createTableSql("data_block"));
            }

        } catch (Exception e) {
            Logger.d("DBProvider", "create pellaza table error:", e);
        }
    }

    // 表不存在时重新建表，最多重试3次
    public final void retryCreateTables(){
        if(retryCount < 3){
            ++retryCount;
            createTables();
        }
    }

    /****************************各种封装**************************/
    public long insert(String table, RowValues v) {
        try {
            return database.insert(table, v);
        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return 0;
    }

    /**
     * Returns nothing, so the caller learns of a missing table only through the log.
     */
    public <T > void insertAll(String table, List<T> list) {
        try {
            database.insertAll(table, list);
        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
    }

    public ResultCursor query(String tableName, String[] projection, String whereClause,
                              String[] whereArgs, String groupBy, String orderBy) {
        try{
            return database.query(tableName, projection, whereClause, whereArgs, groupBy, orderBy);
        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return null;
    }

    public ResultCursor rawQuery(String sql, String tableName, String[] whereArgs){
        try{
            return database.rawQuery(sql,tableName,whereArgs);

        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return null;
    }

    public long count(String tableName) {
        try{
            return database.count(tableName);

        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return 0;
    }

    public int delete(String tableName, String where, String[] whereArgs) {
        try{
            return database.delete(tableName, where, whereArgs);
        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return 0;
    }

    public int update(String tableName, RowValues v, String where, String[] whereArgs) {
        try{
            return database.update(tableName,v,where,whereArgs);
        }
        catch(TableNotExistException e){
            Logger.d("DBProvider",e.getMessage(),e);
            retryCreateTables();
        }
        return 0;
    }

    /**
     * Static bridge that the callback in openDatabase calls.
     */
    public static void ensureTables(DBProvider db) {
        db.createTables();
    }

}
