/*
 * Tests CellStatusMonitor on Robolectric's telephony and connectivity shadows. The first test
 * registers a cell listener and checks that cell-info changes are converted to AmapCell and pushed
 * no more than once per 500 ms, while getCellList reads the current list with no throttle. The
 * second test checks the network type, generation code, CDMA flag and operator for mobile and
 * Wi-Fi connections. Both tests share the main looper as the worker looper, so timing is driven by
 * idling it.
 */
package app.location.provider;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.amap.location.support.bean.cell.AmapCell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.device.AppContext;
import app.looper.LooperHolder;
import cell.CellStatusCallback;

@RunWith(RobolectricTestRunner.class)
public class CellStatusMonitorTest {
    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // Using the main looper as the worker lets idleFor move the monitor's timers forward on
        // the paused looper clock.
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        telephony = app.getSystemService(TelephonyManager.class);
        // The operator "46001" is later returned unchanged by getNetworkOperator.
        shadowOf(telephony).setNetworkOperator("46001");
    }

    /**
     * Builds one registered LTE cell with MCC "460", MNC "01", TAC 4100 and the given cell id.
     */
    private static List<CellInfo> lteCell(int ci) {
        return Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01")
                        .setTac(4100).setCi(ci).build()).build());
    }

    @Test
    public void cellUpdatesArePushedAtMostOncePer500Ms() throws Exception {
        // Location and phone-state permissions are granted only in this test; the second test
        // never grants them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        CellStatusMonitor monitor = new CellStatusMonitor();
        BlockingQueue<List<AmapCell>> received = new LinkedBlockingQueue<>();
        assertTrue(monitor.addCellStatusListener(new CellStatusCallback() {
            @Override public void onCellsUpdated(List<AmapCell> cells) { received.add(cells); }
            @Override public void onDataConnectionChanged() { }
            @Override public void onSignalStrengthChanged(int gsm, int cdma, int lte) { }
        }, null));
        // Moves the looper clock forward one second after registering, before the first cell
        // change arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        shadowOf(telephony).setAllCellInfo(lteCell(1234));
        // The string MNC "01" arrives as the int 1, and the LTE TAC is reported in the lac field.
        AmapCell cell = received.poll(5, TimeUnit.SECONDS).get(0);
        assertEquals(460, cell.mcc);
        assertEquals(1, cell.mnc);
        assertEquals(4100, cell.lac);
        assertEquals(1234, cell.cid);
        // A second update within 500 ms is dropped; one after it is delivered.
        shadowOf(telephony).setAllCellInfo(lteCell(5678));
        // Nothing arrives within 200 ms of real time, because the second update came inside the
        // 500 ms window.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        // Moving the clock 600 ms puts the next change past the 500 ms window, so setting the same
        // list again is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(telephony).setAllCellInfo(lteCell(5678));
        assertEquals(5678, received.poll(5, TimeUnit.SECONDS).get(0).cid);

        // On demand the list is read at once, with no throttle.
        assertEquals(5678, monitor.getCellList().get(0).cid);
        assertTrue(monitor.removeCellStatusListener(null));
    }

    @Test
    public void networkTypeAndGeneration() {
        CellStatusMonitor monitor = new CellStatusMonitor();
        // With no cell info set in this test, the list comes back empty rather than null.
        assertTrue(monitor.getCellList().isEmpty());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // A connected TYPE_MOBILE network is reported as type 1, and the generation code then
        // follows the telephony network type.
        assertEquals(1, monitor.getActiveNetworkType());
        assertEquals(14, monitor.getNetworkGeneration());
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertEquals(15, monitor.getNetworkGeneration());
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(12, monitor.getNetworkGeneration());
        // A GSM-family 2G network is not CDMA; a CDMA one is.
        assertFalse(monitor.isCdmaNetwork());
        // Only the network type changes here; the mobile connection stays active.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
        assertTrue(monitor.isCdmaNetwork());
        assertEquals("46001", monitor.getNetworkOperator());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Once Wi-Fi is active, the type becomes 2 and the generation becomes 20, even though the
        // telephony type is still CDMA.
        assertEquals(2, monitor.getActiveNetworkType());
        assertEquals(20, monitor.getNetworkGeneration());
        // isCdmaNetwork is false on Wi-Fi even with a CDMA telephony type.
        assertFalse(monitor.isCdmaNetwork());
    }
}
