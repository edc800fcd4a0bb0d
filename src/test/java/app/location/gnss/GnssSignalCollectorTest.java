/*
 * Checks that, with signal collection mode 2, satellite status and GNSS measurements become
 * compressed FlatBuffers reports in StatsReporter that read back field by field. One GPS satellite
 * and one measurement with its clock are simulated. The records under two ids are then decoded
 * with the Record helper, and their fields are checked by slot.
 */
package app.location.gnss;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;

import com.google.flatbuffers.Table;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.header.HeaderConfig;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.stats.StatsReporter;
import android.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class GnssSignalCollectorTest {

    @Test
    public void satellitesAndMeasurementsBecomeRecordsThatReadBack() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        HeaderConfig.setSdkInt(35);
        ConfigProvider.ConfigStore.getInstance().setConfig(new JSONObject().put("gnss_signal_collect_mode", 2));
        // Records are static, so they are cleared to make index 0 below this test's first record.
        StatsReporter.records.clear();
        GnssSignalCollector collector = new GnssSignalCollector(GnssTestSupport.looper());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

        // One satellite, svid 7, at 33.5 dB-Hz, with a carrier frequency given.
        shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 33.5f, 40f, 120f, true, false, true, true, 1.57542e9f, false, 0)
                .build());
        GnssMeasurement m = new GnssMeasurement();
        m.setSvid(7);
        m.setCn0DbHz(31.25);
        m.setReceivedSvTimeNanos(123456789L);
        GnssClock clock = new GnssClock();
        clock.setTimeNanos(987654321L);
        clock.setLeapSecond(18);
        shadowOf(lm).simulateGnssMeasurementsEvent(new GnssMeasurementsEvent.Builder()
                .setClock(clock).setMeasurements(Collections.singletonList(m)).build());
        shadowOf(Looper.getMainLooper()).idle();

        // Slot 2 of the status record holds a vector of satellite tables, and element 0 is the
        // only satellite.
        Record sat = Record.read(StatsReporter.records.get(100712).get(0)).table(2, 0);
        assertEquals(1, sat.b(0));
        assertEquals(7, sat.i(1));
        assertEquals(33.5f, sat.f(2), 0);
        assertEquals(1.57542e9f, sat.f(8), 0);

        Record data = Record.read(StatsReporter.records.get(100713).get(0));
        Record meas = data.table(2, 0);
        assertEquals(7, meas.i(18));
        assertEquals(31.25, meas.d(8), 0);
        assertEquals(123456789L, meas.l(14));
        // "unavailable" values are written as -9999
        assertEquals(-9999, meas.d(3), 0);
        // Slot 3 holds the clock as a single sub-table, hence index -1.
        Record clk = data.table(3, -1);
        assertEquals(987654321L, clk.l(7));
        assertEquals(18, clk.i(6));
        assertEquals(-9999, clk.d(0), 0);
        collector.destroy();
    }

    /** Reads a record's tables by field slot. */
    static class Record extends Table {
        /**
         * Each report is Base64 text of a gzipped buffer. Once unpacked, the buffer is read
         * little-endian as FlatBuffers stores it, and the root table's position is the offset held
         * in its first four bytes.
         */
        static Record read(byte[] report) throws Exception {
            byte[] gz = Base64.decode(new String(report), 2);
            ByteBuffer bb = ByteBuffer.wrap(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes())
                    .order(ByteOrder.LITTLE_ENDIAN);
            Record r = new Record();
            r.__reset(bb.getInt(0), bb);
            return r;
        }

        /** The absolute position of the field in slot. */
        int at(int slot) {
            // A table's vtable starts with two 2-byte sizes, so the offset entry for field slot n
            // sits at 4 + 2n; slot 2, for instance, reads the entry at 8. That field offset is
            // added to the table's position.
            return bb_pos + __offset(4 + 2 * slot);
        }

        /**
         * Each accessor reads a scalar of its type at the slot's position, so the caller must pick
         * the type the schema uses for that field.
         */
        byte b(int slot) { return bb.get(at(slot)); }
        int i(int slot) { return bb.getInt(at(slot)); }
        float f(int slot) { return bb.getFloat(at(slot)); }
        long l(int slot) { return bb.getLong(at(slot)); }
        double d(int slot) { return bb.getDouble(at(slot)); }

        /** The table in slot, or element index of the vector of tables in slot. */
        Record table(int slot, int index) {
            int o = __offset(4 + 2 * slot);
            Record r = new Record();
            // For an index below zero the slot holds an offset to one table. Otherwise it holds a
            // vector whose elements are 4-byte offsets, so element index sits 4 * index past the
            // vector's start and is followed to its table.
            r.__reset(index < 0 ? __indirect(bb_pos + o) : __indirect(__vector(o) + 4 * index), bb);
            return r;
        }
    }
}
