package app.location2;

import static org.junit.Assert.assertTrue;

import com.amap.location.sdk.api.AutoNaviLocationParam;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part for tests of the parts behind the SDK: it starts the SDK and waits for it. */
public final class SdkHost {
    private SdkHost() {
    }

    /** A newly started SDK, connected. */
    public static LocationServiceImpl init() throws InterruptedException {
        CountDownLatch connected = new CountDownLatch(1);
        LocationServiceImpl.instance = null;
        LocationServiceImpl sdk = LocationServiceImpl.getInstance();
        sdk.init(RuntimeEnvironment.getApplication(), new AutoNaviLocationParam(), new LocationConnectListener() {
            @Override public void onConnected() { connected.countDown(); }
            @Override public void onDataReport(String type, long start, long end, byte[] data) { }
        });
        assertTrue(connected.await(5, TimeUnit.SECONDS));
        return sdk;
    }

    /** Waits until the SDK's work thread has run what the host's calls posted. */
    public static void sync(LocationServiceImpl sdk) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        sdk.workHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
