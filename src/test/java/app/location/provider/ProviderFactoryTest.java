/*
 * Checks that ProviderFactory returns the concrete system-backed provider for each kind, and that
 * each call builds a fresh instance rather than reusing one. Once the factory is set in
 * AppContext, the shared service holders draw their providers from it. The test then checks that
 * two separate system-state listeners, reached through different AppContext holders, both receive
 * a screen-off broadcast.
 */
package app.location.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.AppContext;
import app.looper.LooperHolder;

@RunWith(RobolectricTestRunner.class)
public class ProviderFactoryTest {

    @Test
    public void startUpFactoryHandsEachCallerItsOwnProviders() {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        ProviderFactory factory = new ProviderFactory();
        // AppContext.services and the other holders below draw from this factory, so it must be
        // set before they are read.
        AppContext.providerFactory = factory;
        assertTrue(factory.getGnssProvider() instanceof SystemGnssProvider);
        assertTrue(factory.getWifiProvider() instanceof WifiProvider);
        assertTrue(factory.getCellProvider() instanceof CellStatusMonitor);
        assertTrue(factory.getSystemStateProvider() instanceof SystemStateMonitor);
        assertTrue(factory.getSensorProvider() instanceof SystemSensorProvider);
        assertTrue(factory.getBluetoothProvider() instanceof BluetoothScanner);
        // Two calls give two different monitor objects, so each caller owns its provider.
        assertNotSame(factory.getSystemStateProvider(), factory.getSystemStateProvider());

        assertTrue(AppContext.services.getGnss() instanceof SystemGnssProvider);
        // getGnss and gnss return the same held instance, but gnssManager holds a separate one.
        assertSame(AppContext.services.getGnss(), AppContext.services.gnss());
        assertNotSame(AppContext.services.getGnss(), AppContext.gnssManager.get());

        // Two parts that listen for system state are both served.
        List<Long> first = new ArrayList<>();
        List<Long> second = new ArrayList<>();
        // Two different holders each start a listener on their own state monitor, and each records
        // into its own list.
        AppContext.systemServices.getCacheStore().startListening(SystemStateMonitorTest.recorder(32, first), null);
        AppContext.systemState.getStateMonitor().startListening(SystemStateMonitorTest.recorder(32, second), null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling for a second delivers the screen-off broadcast to both receivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Each list holds exactly one value, 32, so neither listener missed the event or received
        // it twice.
        assertEquals(List.of(32L), first);
        assertEquals(List.of(32L), second);
    }
}
