/*
 * A single Robolectric test drives the SDK's tunnel end to end and prints what it sees instead of
 * asserting. The order of steps matters. The context and permission come first. Then the server
 * replacement starts with one block queued. The config update must precede
 * ContextInitializer.init. Five sends are matched by five awaited uploads. A connectivity
 * broadcast and an idled main looper come before the heartbeat wait and the table read. Two
 * listeners on their own HandlerThreads are registered before one NMEA sentence is simulated.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;

import com.amap.location.sdk.api.AutoNaviLocationParam;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.location.api.NmeaCallback;
import app.looper.LooperHolder;
import app.nmea.NmeaManager;
import app.tunnel.TunnelManager;
import dbsupport.ResultCursor;
import startup.ContextInitializer;
import storage.db.DBProvider;
import tunnelserver.TunnelServer;

/**
 * Up-tunnel, its store and the NMEA fan-out: starts the tunnel's server replacement, points the
 * cloud setting "tunnel" at it and runs the SDK's start-up, which starts the tunnel; sends one
 * record of each kind, changes connectivity, feeds NMEA sentences and prints what arrives where.
 * Run: mvn -B -ntp -q test -Dtest=TunnelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The config update below reaches ConfigStore.getInstance, which builds its store from
        // AppContext.storeFactory, so AppContext is set before it.
        AppContext.setAppContext(app);
        TunnelServer server = new TunnelServer();
        // The block queued here is what the later read of the data_block table is meant to print
        // as a stored download.
        server.offer("block from the server".getBytes());
        // The start-up starts the tunnel when the cloud setting "tunnel" gives its server's url.
        ConfigProvider.getInstance().update(new JSONObject().put("tunnel", new JSONObject().put("url", server.url())));
        // Init runs after the update, so any task it registers reads the url already stored, since
        // registerTask posts onStart and onRun together.
        ContextInitializer.init(app, new AutoNaviLocationParam(), Looper.getMainLooper());
        System.out.println("tunnel server replacement on " + server.url());

        TunnelManager.sendEvent(3);
        TunnelManager.sendBytes(1, new byte[] {1, 2, 3});
        TunnelManager.sendText(2, "text");
        TunnelManager.sendRaw(5, new byte[] {4});
        TunnelManager.sendJson(new JSONObject("{\"type\":6,\"data\":{\"lat\":39.9,\"lon\":116.4}}"));
        // The count 5 matches the five sends above, one upload each.
        for (TunnelServer.Upload upload : server.awaitUploads(5, 5000)) {
            System.out.println("server got kind " + upload.kind + " tag " + upload.tag + ": " + upload.body.length
                    + " bytes " + (upload.kind == 4 || upload.kind == 12 ? upload.text() : ""));
        }
        // Tag 2 is the tag given to sendText above.
        System.out.println("latency of tag 2: " + TunnelManager.queryLatency(2) + " ms");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling two seconds runs the broadcast's receivers on the main looper and any posts
        // delayed up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("heartbeats after a connectivity change: " + server.awaitHeartbeats(1, 5000));
        // Gives work on other threads time to store the server's block before the table is read.
        Thread.sleep(200);
        try (ResultCursor rows = DBProvider.getInstance().query("data_block", new String[] {"data"}, null, null, null, null)) {
            while (rows.moveToNext()) {
                System.out.println("stored download: " + new String(rows.getBlob(0)));
            }
        }

        NmeaManager nmea = ContextInitializer.nmea;
        for (String name : new String[] {"first", "second"}) {
            // Each listener gets its own thread, so the printed thread name shows which looper
            // delivered the sentence.
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            NmeaCallback listener = (time, sentence) -> System.out.println(
                    name + " listener on thread " + Thread.currentThread().getName() + ": " + time + " " + sentence);
            nmea.addListener(listener, new LooperHolder(thread.getLooper()));
        }
        // The sentence carries time 5000, which the query at 5500 below looks near.
        shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage("$GPGGA,092750.000,5321.6802,N", 5000L);
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled first so the sentence is dispatched, and the sleep lets both
        // HandlerThreads print.
        Thread.sleep(200);
        System.out.println("GGA parts near 5500: " + String.join(" | ", nmea.getSentenceParts(5500)));
        server.stop();
    }
}
