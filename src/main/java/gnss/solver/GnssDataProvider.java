package gnss.solver;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.List;

/**
 * What a soft or drift solve reads: the measurement window, the last GNSS fix, the assisting
 * (network) fix and where the result goes.
 */
public interface GnssDataProvider {
    List<AmapGnssMeasurementsEvent> getMeasurementEvents();

    AmapLocation getGpsLocation();

    AmapLocation getAssistLocation();

    boolean isSecondary();

    Object getRecordContext();

    Object getRecordExtras();

    ResultCallback getResultCallback();
}
