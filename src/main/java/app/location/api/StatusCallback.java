package app.location.api;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

/**
 * Receives the GNSS engine's start, stop, first fix and satellite status.
 */
public interface StatusCallback {
    void onStarted();

    void onStopped();

    void onFirstFix(int ttffMs);

    void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> satellites);
}
