package app.location.api;

import com.amap.location.support.bean.gnss.AmapGnssClock;
import com.amap.location.support.bean.gnss.AmapGnssMeasurement;

import java.util.List;

/**
 * Receives raw GNSS measurements with their clock, and the measurement status.
 */
public interface MeasurementsCallback {
    void onMeasurements(List<AmapGnssMeasurement> measurements, AmapGnssClock clock);

    void onStatusChanged(int status);
}
