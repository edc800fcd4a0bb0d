/*
 * Through the GnssSdk harness, in scene 5 on a road link of type 2 (the tunnel), a GNSS-loss
 * monitor writes '#'-separated records under stats key 110133 while no fix arrives. Leaving the
 * tunnel with engnssresetall set reports "gnssreset_all". Without it, the GNSS request is removed
 * and requested again, as records under 110143 show. A fix stops the records.
 */
package app.iod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amap.location.type.location.LocationMatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.stats.StatsReporter;
import location.gnss.GnssSdk;

@RunWith(RobolectricTestRunner.class)
public class GnssLossMonitorTest {
    final GnssSdk run = new GnssSdk();

    @After
    public void tearDown() throws Exception {
        run.stop();
    }

    /**
     * Splits one stored record into its fields, in the order the format comment lists them.
     */
    static String[] record(int index) {
        return new String(StatsReporter.records.get(110133).get(index)).split("#");
    }

    @Test
    public void recordEveryMinuteWhileNoFixAndFullResetOnLeavingATunnel() throws Exception {
        // Stats records are static across tests, so old 110133 records are cleared before the
        // monitor can start.
        StatsReporter.records.remove(110133);
        run.start(new JSONObject().put("engnssresetup", 1).put("engnssresetall", 1));
        run.sdk.setLocationScene(5); // the host's location scene, a drive scene
        LocationMatch tunnel = new LocationMatch();
        tunnel.linkType = 2;
        run.sdk.updateLocationMatch(tunnel);
        // the heartbeat without a fix starts the monitor; its first record follows 2 s later
        run.await("a GNSS-loss record", () -> StatsReporter.records.containsKey(110133));
        run.sdk.updateLocationMatch(new LocationMatch()); // out of the tunnel
        run.later(Duration.ofSeconds(60));

        // v3#status#start_seq#src,code,fg,wifi,locOn,guard,lock,gps,net#counts#road#secs#tracker#elapsed#link#form#-1#
        assertEquals(2, StatsReporter.records.get(110133).size());
        assertEquals("0", record(0)[1]); // GNSS requested, of no known quality: not -3
        // Field 3's first two entries are -1 and 5.
        assertTrue(record(0)[3].startsWith("-1,5,"));
        assertEquals("2", record(0)[9]);
        assertEquals("0", record(1)[9]);
        // With engnssresetall set, leaving the tunnel sends only the full-reset report.
        assertEquals(List.of("gnssreset_all"), run.reports);

        run.gnss(39.9, 5); // a fix stops the monitor
        run.later(Duration.ofSeconds(60));
        // After the fix, another minute passes with no new record.
        assertEquals(2, StatsReporter.records.get(110133).size());
    }

    @Test
    public void leavingATunnelRestartsTheGnssRequestUnlessAFullResetIsSet() throws Exception {
        run.start(new JSONObject().put("engnssresetup", 1));
        run.sdk.setLocationScene(5);
        LocationMatch tunnel = new LocationMatch();
        tunnel.linkType = 2;
        run.sdk.updateLocationMatch(tunnel);
        // Here the records are cleared after the tunnel link is set, so the awaited record is one
        // written since then.
        StatsReporter.records.remove(110133);
        run.await("a GNSS-loss record", () -> StatsReporter.records.containsKey(110133));
        // The request-record count at this point marks where the restart's records begin.
        int requests = StatsReporter.records.get(110143).size();
        run.sdk.updateLocationMatch(new LocationMatch());
        run.later(Duration.ofSeconds(60));

        // The two records right after that mark are the restart: a remove, then a request. Without
        // a full reset, no report is sent.
        List<byte[]> restart = StatsReporter.records.get(110143).subList(requests, requests + 2);
        assertTrue(new String(restart.get(0)).startsWith("system gps remove:"));
        assertTrue(new String(restart.get(1)).startsWith("system gps request:"));
        assertEquals(List.of(), run.reports);
    }
}
