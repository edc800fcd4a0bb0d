package dbsupport;

import app.device.AppContext;

/**
 * Opens the SDK's databases in the application's database folder.
 */
public class DatabaseFactory {
    public SqlDatabase open(String name, int version) {
        return new SqlDatabase(AppContext.appContext, name, version);
    }
}
