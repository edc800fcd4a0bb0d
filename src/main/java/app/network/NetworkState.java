package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.device.AppContext;

/**
 * The device's network state: CONNECTED, NONE when no network is up, RESTRICTED when the user
 * restricts this app's background data.
 */
public class NetworkState {
    public static final int CONNECTED = 1;
    public static final int NONE = 2;
    public static final int RESTRICTED = 3;

    public static int getState() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return RESTRICTED;
        }
        return CONNECTED;
    }
}
