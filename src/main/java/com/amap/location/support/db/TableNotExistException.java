package com.amap.location.support.db;

/**
 * Thrown by the store when a statement names a table that the database does not hold.
 */
public class TableNotExistException extends RuntimeException {
    public TableNotExistException(String table, Throwable cause) {
        super("table not exist: " + table, cause);
    }
}
