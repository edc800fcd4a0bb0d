package app.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsReporterTest {

    static List<String> flushed() {
        ShadowLog.clear();
        StatsReporter.flush();
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatsReporter.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void countsAndRecordsAreKeptPerIdUntilFlushedAndThrottledRecordsKeepOnePerPeriod() {
        flushed();
        StatsReporter.report(100);
        StatsReporter.report(100);
        StatsReporter.report(200, "a".getBytes());
        StatsReporter.report(200, null);
        StatsReporter.recordThrottled(300, "first".getBytes(), 60000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        StatsReporter.recordThrottled(300, "dropped".getBytes(), 60000);
        assertEquals(List.of("100 count 2", "200 record a", "200 record ", "300 record first"), flushed());
        assertEquals(List.of(), flushed());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        StatsReporter.recordThrottled(300, "next".getBytes(), 60000);
        assertEquals(List.of("300 record next"), flushed());
    }
}
