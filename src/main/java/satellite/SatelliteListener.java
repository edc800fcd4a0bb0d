package satellite;

import com.amap.location.support.bean.gnss.AmapSatellite;

import java.util.List;

/**
 * Receives the satellite status: satellites used in fix, their mean CN0, and the satellites.
 */
public interface SatelliteListener {
    void onSatelliteChanged(int usedInFixCount, float meanCn0, List<AmapSatellite> satellites);
}
