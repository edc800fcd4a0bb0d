/*
 * Checks that a WorkerBridge over the main looper holds work posted to its worker while paused.
 * post still reports success, but neither an immediate nor a 500 ms delayed runnable runs during a
 * second of idling. After resumeAll, both run in posting order.
 */
package app.location.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkerBridgeTest {

    @Test
    public void pausedWorkerHoldsMessagesUntilResume() {
        WorkerBridge bridge = new WorkerBridge(Looper.getMainLooper());
        List<String> ran = new ArrayList<>();
        bridge.pauseAll();
        assertTrue(bridge.worker.post(() -> ran.add("first")));
        bridge.worker.postDelayed(() -> ran.add("second"), 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), ran);

        bridge.resumeAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first", "second"), ran);
    }
}
