/*
 * Owns one cell and one Wi-Fi age estimator that share an "age" store, and forwards scan updates
 * and start or stop calls to them. getInstance creates a single lazy instance. init must run
 * first: every other synchronized method returns with no effect until init has set initialized.
 * init also registers a config task that reloads AgeConfig on the worker looper, so later remote
 * changes reach both estimators through the static fields.
 */
package location.age;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.List;

import app.storage.KeyValueStore;
import handler.LooperHandle;
import org.json.JSONObject;
import app.device.AppContext;
import app.config.ConfigProvider;
import app.config.EventTask;

public class AgeManager
{
    /**
     * Volatile is needed for the double-checked locking in getInstance, so a second thread never
     * reads a partly built instance.
     */
    public static volatile AgeManager instance;
    public KeyValueStore cacheStore;
    public LooperHandle looper;
    public CellAgeEstimator cellEstimator;
    public WifiAgeEstimator wifiEstimator;
    public boolean initialized = false;

    public static AgeManager getInstance() {
        if (AgeManager.instance == null) {
            synchronized (AgeManager.class) {
                if (AgeManager.instance == null) {
                    AgeManager.instance = new AgeManager();
                }
            }
        }
        return AgeManager.instance;
    }

    /**
     * Runs once, and later calls return early. Both estimators get the same store, and the
     * trailing 0 picks constructors that ignore their third argument. initialized is set last, so
     * the guarded methods stay inert until the estimators exist and the config task is registered.
     */
    public synchronized void init() {
        if (this.initialized) {
            return;
        }
        final KeyValueStore store = this.cacheStore = AppContext.storeFactory.getStore("age");
        this.cellEstimator = new CellAgeEstimator("cellage", store, 0);
        this.wifiEstimator = new WifiAgeEstimator("wifiage", this.cacheStore, 0);
        this.cellEstimator.start();
        this.wifiEstimator.start();
        // Re-apply the "age" settings whenever the remote configuration changes
        ConfigProvider.getInstance().registerTask(new EventTask("age") {
            @Override
            public void onStart() {
            }

            @Override
            public void onRun() {
                // If getJson returns the supplied empty object, load keeps every current value,
                // because each opt call falls back to it.
                applyConfig(ConfigProvider.ConfigStore.getInstance().getJson("age", new JSONObject()));
            }
        }, AppContext.workerLooper);
        this.initialized = true;
    }

    /**
     * Sets the field that WifiAgeEstimator.isEnabled returns and that its back-dating and change
     * tests read. The cell estimator has no such flag.
     */
    public synchronized void setWifiEnabled(final boolean enabled) {
        if (!this.initialized) {
            return;
        }
        this.wifiEstimator.enabled = enabled;
    }

    /**
     * init already starts both estimators, so this restarts them, for example after stop.
     */
    public synchronized void start() {
        if (!this.initialized) {
            return;
        }
        this.cellEstimator.start();
        this.wifiEstimator.start();
    }

    public synchronized void updateWifi(final AmapWifi wifi) {
        if (!this.initialized) {
            return;
        }
        this.wifiEstimator.update(wifi);
    }

    public synchronized void updateCell(final AmapCell cell) {
        if (!this.initialized) {
            return;
        }
        this.cellEstimator.update(cell);
    }

    public synchronized void stop() {
        if (!this.initialized) {
            return;
        }
        this.cellEstimator.stop();
        this.wifiEstimator.stop();
    }

    public synchronized void updateWifis(final List<AmapWifi> list) {
        if (!this.initialized) {
            return;
        }
        this.wifiEstimator.updateAll(list);
    }

    public synchronized void updateCells(final List<AmapCell> list) {
        if (!this.initialized) {
            return;
        }
        this.cellEstimator.updateAll(list);
    }

    /**
     * Not synchronized. It only rewrites the static AgeConfig fields, which the estimators read
     * afresh in getMaxAge, getMaxSize and their freshOnly checks.
     */
    public final void applyConfig(final JSONObject jsonObject) {
        AgeConfig.load(jsonObject);
    }
}
