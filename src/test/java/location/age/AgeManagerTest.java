/*
 * Tests that the age manager stamps each cell and access point with the time its signal last
 * changed, and that it keeps those stamps across a stop and a fresh instance. A cell seen again
 * with the same signal keeps its first stamp, while a changed signal gets a new one. A Wi-Fi
 * result is back-dated by the age of its scan timestamp.
 */
package location.age;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.amap.location.support.bean.cell.AmapCell;
import com.amap.location.support.bean.wifi.AmapWifi;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class AgeManagerTest {

    /**
     * All cells built here share MCC, LAC and CID, so they count as the same cell and differ only
     * in signal strength.
     */
    static AmapCell cell(int signal) {
        AmapCell cell = new AmapCell();
        cell.mcc = 460;
        cell.lac = 4189;
        cell.cid = 100;
        cell.signalStrength = signal;
        return cell;
    }

    @Test
    public void stampsWhenTheSignalLastChangedAcrossRestarts() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        // The worker looper wraps the main looper, so work the manager posts runs under
        // Robolectric's main looper.
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AgeManager.instance = null; // other tests leave one tied to their application
        AgeManager ages = AgeManager.getInstance();
        ages.init();
        long before = AppContext.clock.currentTimeMillis();
        AmapCell seen = cell(-80);
        ages.updateCells(Collections.singletonList(seen));
        long first = seen.lastUpdateUtcMills;
        assertTrue(first >= before && first <= AppContext.clock.currentTimeMillis());

        // The 10 ms pause lets the final assertion require a stamp at least 10 ms after the first
        // for the changed signal.
        Thread.sleep(10);
        ages.stop();
        AgeManager.instance = null;
        ages = AgeManager.getInstance();
        ages.init();
        AmapCell same = cell(-80);
        ages.updateCell(same);
        assertEquals(first, same.lastUpdateUtcMills);
        AmapCell changed = cell(-70);
        ages.updateCell(changed);
        assertTrue(changed.lastUpdateUtcMills >= first + 10);

        // An access point scanned 2 s ago and not connected is back-dated by the scan's age.
        AmapWifi wifi = new AmapWifi();
        wifi.mac = 1001;
        wifi.rssi = -50;
        wifi.timestamp = AppContext.clock.now() - 2000;
        ages.updateWifi(wifi);
        // The expected value is the current change time minus the 2000 ms scan age, with 50 ms of
        // slack for time passing between the calls.
        assertEquals(changed.lastUpdateUtcMills - 2000, wifi.lastUpdateUtcMills, 50);
    }
}
