// Stand-in for the map SDK's initializer (a renderer, not rebuilt): keeps the key and privacy flags.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public class MapsInitializer {
    private static String apiKey;
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    public static void initialize(Context context) throws RemoteException {
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
