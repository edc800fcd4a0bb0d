package app.device;

import android.content.Context;

public class AppContext {
    public volatile static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Null is ignored; otherwise the application context is kept, never the passed one.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            return;
        }
        appContext = context.getApplicationContext();
    }

    /**
     * Opens the SDK's key-value stores by name.
     */
    public static final app.storage.StoreFactory storeFactory = new app.storage.StoreFactory();
}
