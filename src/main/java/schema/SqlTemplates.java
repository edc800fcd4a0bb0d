package schema;

/**
 * Create statements of the up-tunnel's tables, in the form of its "count" table: an id, the data's
 * type, one value column and the time.
 */
public class SqlTemplates {

    /** Gives null for a table it does not know. */
    public static String createTableSql(String table) {
        String value;
        switch (table) {
            case "event":
                value = "value integer";
                break;
            case "key_log":
            case "log":
                value = "content text";
                break;
            case "data_block":
                value = "data blob";
                break;
            default:
                return null;
        }
        return "create table if not exists " + table
                + " (ID integer PRIMARY KEY AUTOINCREMENT NOT NULL, type integer, " + value + ", time long)";
    }
}
