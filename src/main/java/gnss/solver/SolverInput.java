/*
 * Holds the inputs of one solve as public fields. The setters store references without copying,
 * and the GnssDataProvider getters hand those references back. Some fields are reachable only as
 * public fields: the satellites with their stamps, the nav data, the fence id, the rate flag,
 * secondary and the record objects.
 */
package gnss.solver;

import com.amap.location.gnss.algo.core.AmapGnssMeasurementsEvent;
import com.amap.location.support.bean.gnss.AmapSatellite;
import com.amap.location.support.bean.location.AmapLocation;

import java.util.List;

/**
 * The input of one registered algorithm, refilled by GnssAlgoManager before each solve. The
 * location set by setLocation is the GNSS fix, the one set by setFixLocation the assisting fix.
 */
public class SolverInput implements GnssDataProvider {
    public List<AmapGnssMeasurementsEvent> measurements;
    public AmapLocation location;
    public long locationTime;
    public long locationClock;
    /**
     * Kept apart from location, so getGpsLocation and getAssistLocation return different fixes.
     */
    public AmapLocation fixLocation;
    public String fenceId;
    public List<AmapSatellite> satellites;
    public long satelliteTick;
    public long satelliteUtc;
    public Object navData;
    public boolean highRate;
    /**
     * No setter assigns this flag; isSecondary reports whatever was written to the field directly.
     */
    public boolean secondary;
    public Object recordContext;
    public Object recordExtras;
    public ResultCallback callback;

    public void setMeasurements(List<AmapGnssMeasurementsEvent> measurements) {
        // The list itself is kept, so changes the caller makes to it later are seen by the solver.
        this.measurements = measurements;
    }

    public void setLocation(AmapLocation location) {
        this.location = location;
    }

    public void setLocationTime(long utc) {
        locationTime = utc;
    }

    public void setLocationClock(long tick) {
        locationClock = tick;
    }

    public void setFixLocation(AmapLocation fixLocation) {
        this.fixLocation = fixLocation;
    }

    public void setFenceId(String fenceId) {
        this.fenceId = fenceId;
    }

    /**
     * Tick and UTC are stored in one call with the list, so the two stamps always describe the
     * satellites set with them.
     */
    public void setSatellites(List<AmapSatellite> satellites, long tick, long utc) {
        this.satellites = satellites;
        satelliteTick = tick;
        satelliteUtc = utc;
    }

    public void setNavData(Object navData) {
        this.navData = navData;
    }

    public void setHighRate(boolean highRate) {
        this.highRate = highRate;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public List<AmapGnssMeasurementsEvent> getMeasurementEvents() {
        return measurements;
    }

    @Override
    public AmapLocation getGpsLocation() {
        return location;
    }

    @Override
    public AmapLocation getAssistLocation() {
        return fixLocation;
    }

    @Override
    public boolean isSecondary() {
        return secondary;
    }

    @Override
    public Object getRecordContext() {
        return recordContext;
    }

    @Override
    public Object getRecordExtras() {
        return recordExtras;
    }

    @Override
    public ResultCallback getResultCallback() {
        return callback;
    }
}
