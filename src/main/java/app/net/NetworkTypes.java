/*
 * Sorts the active connection into Wi-Fi, none or other, and a mobile generation, reading the
 * active network from ConnectivityManager and, only for mobile, the radio type from
 * TelephonyManager.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.device.AppContext;

/**
 * The class of the active network, in the codes of CellStatusMonitor.getNetworkGeneration.
 */
public class NetworkTypes {

    /**
     * 20 Wi-Fi, 10 no or another network, 12 2G, 13 3G, 14 4G, 15 5G, 17 an unknown mobile type.
     */
    public static int getNetworkClass() {
        Context context = AppContext.getAppContext();
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // A missing active network and any non-mobile type end here; Ethernet, for one, gives 10.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI ? 20 : 10;
        }
        int type;
        try {
            type = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        } catch (Exception e) {
            // No phone-state permission.
            type = 0;
        }
        // The cases are TelephonyManager network-type values: 13, LTE, gives 14 and 20, NR, gives
        // 15; the 0 left by a failed read lands in default and gives 17.
        switch (type) {
            case 1: case 2: case 4: case 7: case 11: case 16:
                return 12;
            case 3: case 5: case 6: case 8: case 9: case 10: case 12: case 14: case 15: case 17:
                return 13;
            case 13: case 18: case 19:
                return 14;
            case 20:
                return 15;
            default:
                return 17;
        }
    }
}
