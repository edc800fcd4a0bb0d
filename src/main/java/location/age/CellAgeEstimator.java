/*
 * Adapts AmapCell to AgeEstimator. Key, signal and last-update time come from the cell, and the
 * limits come from the cell fields of AgeConfig. isEnabled is fixed to false and setEnabled has no
 * effect. When freshOnly is on, readings from the new API are back-dated by the time since
 * measurement and always count as changed.
 */
package location.age;

import com.amap.location.support.bean.cell.AmapCell;

import app.storage.KeyValueStore;
import app.device.AppContext;

public final class CellAgeEstimator extends AgeEstimator<AmapCell> {
    public CellAgeEstimator(String name, final KeyValueStore cacheStore) {
        super(name, cacheStore);
    }

    /**
     * The int argument is ignored, so this behaves exactly like the two-argument constructor.
     */
    public CellAgeEstimator(String name, final KeyValueStore cacheStore, final int unused) {
        super(name, cacheStore);
    }

    @Override
    public int getMaxSize() {
        return AgeConfig.cellMaxSize;
    }

    @Override
    public long getLastUpdateTime(final AmapCell amapCell) {
        // A null cell reads as last updated at 0.
        if (amapCell == null) {
            return 0L;
        }
        return amapCell.lastUpdateUtcMills;
    }

    @Override
    public long getMaxAge() {
        return AgeConfig.cellMaxAge;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setEnabled(final boolean enabled) {
    }

    @Override
    public String getKey(final AmapCell amapCell) {
        // A null cell maps to the empty string key instead of throwing.
        if (amapCell == null) {
            return "";
        }
        return amapCell.getKey();
    }

    /**
     * Example with freshOnly and newApi: time=1000000, now=1000500, timeStamp=1000200 gives
     * 1000000-300 = 999700.
     */
    @Override
    public void setLastUpdateTime(final AmapCell amapCell, final long time, final boolean changed) {
        if (amapCell == null) {
            return;
        }
        // The changed argument is not read in either branch.
        if (AgeConfig.freshOnly) {
            long lastUpdateUtcMills = time;
            if (amapCell.newApi) {
                // Shift back by the time elapsed since the cell was measured
                lastUpdateUtcMills = time - (AppContext.clock.now() - amapCell.timeStamp);
            }
            amapCell.lastUpdateUtcMills = lastUpdateUtcMills;
            return;
        }
        // With freshOnly off, the time is stored as given whatever newApi is.
        amapCell.lastUpdateUtcMills = time;
    }

    @Override
    public boolean isChanged(final AmapCell amapCell, final int previousSignal) {
        // Example: with freshOnly off, previousSignal -80 and signalStrength -80 give false. With
        // freshOnly on and newApi true, the result is true whatever the signal.
        return (AgeConfig.freshOnly && amapCell.newApi) || previousSignal != this.getSignal(amapCell);
    }

    @Override
    public int getSignal(final AmapCell amapCell) {
        if (amapCell == null) {
            return 99;
        }
        return amapCell.signalStrength;
    }
}
