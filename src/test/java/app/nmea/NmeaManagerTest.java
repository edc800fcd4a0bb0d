/*
 * Robolectric test of NmeaManager fan-out. Two listeners, each on its own HandlerThread, are
 * registered, and two NMEA sentences are simulated on the shadowed LocationManager. Each listener
 * must see both sentences, in order, on its own thread. The test then checks that the manager
 * keeps the GGA sentence as parts for a time window, and that its registered flag stays set until
 * the last listener is removed. The worker looper is the main looper, which is idled to pass the
 * sentences on.
 */
package app.nmea;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.location.api.NmeaCallback;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class NmeaManagerTest {

    @Test
    public void fansOutSentencesToEachListenersThreadAndKeepsGga() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        // The manager's worker looper is the main looper here, so idling it pushes the sentences
        // out to the listener threads.
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);

        NmeaManager manager = new NmeaManager();
        // Appended from two threads at once, hence a thread-safe list.
        List<String> got = new CopyOnWriteArrayList<>();
        // Two sentences times two listeners gives the four deliveries waited for.
        CountDownLatch all = new CountDownLatch(4);
        List<NmeaCallback> listeners = new ArrayList<>();
        for (String name : new String[] {"a", "b"}) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            NmeaCallback listener = (time, nmea) -> {
                // Thread name, time and sentence are joined, so an entry such as a5000$GPGGA,1,2
                // shows which thread got what and when.
                got.add(Thread.currentThread().getName() + time + nmea);
                all.countDown();
            };
            manager.addListener(listener, new LooperHolder(thread.getLooper()));
            listeners.add(listener);
        }

        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).simulateNmeaMessage("$GPGGA,1,2", 5000L);
        shadowOf(locationManager).simulateNmeaMessage("$GPGSA,3", 5100L);
        shadowOf(Looper.getMainLooper()).idle();
        all.await(5, TimeUnit.SECONDS);
        // The threads interleave in the shared list, so order is checked per thread by filtering
        // on its name.
        assertEquals(List.of("a5000$GPGGA,1,2", "a5100$GPGSA,3"), got.stream().filter(s -> s.startsWith("a")).toList());
        assertEquals(List.of("b5000$GPGGA,1,2", "b5100$GPGSA,3"), got.stream().filter(s -> s.startsWith("b")).toList());

        // Only the GGA sentence is kept, and only within a second of its time.
        assertArrayEquals(new String[] {"$GPGGA", "1", "2"}, manager.getSentenceParts(6000));
        // The GGA time is 5000, so 6000 is exactly one second later and still returns parts, while
        // 6001 returns null. The later GSA sentence does not replace the kept GGA.
        assertNull(manager.getSentenceParts(6001));

        // The GNSS provider is left when the last listener goes.
        manager.removeListener(listeners.get(0));
        // One listener remains, so the manager stays registered.
        assertTrue(manager.registered);
        manager.removeListener(listeners.get(1));
        assertFalse(manager.registered);
    }
}
