package app.location.api;

import com.amap.location.support.bean.gnss.AmapGnssNavigation;

/**
 * Receives GNSS navigation messages and their status.
 */
public interface NavigationCallback {
    void onNavigation(AmapGnssNavigation navigation);

    void onStatusChanged(int status);
}
