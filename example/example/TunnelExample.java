package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.location.api.NmeaCallback;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import app.nmea.NmeaManager;
import app.tunnel.TunnelManager;
import app.tunnel.TunnelSettings;
import dbsupport.ResultCursor;
import storage.db.DBProvider;
import tunnelconfig.TunnelConfig;
import tunnelconfig.TunnelParams;
import tunnelserver.TunnelServer;

/**
 * Up-tunnel, its store and the NMEA fan-out: starts the tunnel's server replacement and the tunnel
 * as the start-up does, sends one record of each kind, changes connectivity, feeds NMEA sentences
 * and prints what arrives where.
 * Run: mvn -B -ntp -q test -Dtest=TunnelExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();

        TunnelServer server = new TunnelServer();
        server.offer("block from the server".getBytes());
        TunnelSettings settings = new TunnelSettings();
        settings.header = new TunnelConfig();
        settings.header.url = server.url();
        settings.controlParams = new TunnelParams(TunnelServer.CONTROL, 0);
        settings.heartbeatParams = new TunnelParams(TunnelServer.HEARTBEAT, 0);
        settings.uploadParams = new TunnelParams(TunnelServer.UPLOAD, 0);
        settings.downloadParams = new TunnelParams(TunnelServer.DOWNLOAD, 0);
        TunnelManager.init(settings);
        System.out.println("tunnel server replacement on " + server.url());

        TunnelManager.sendEvent(3);
        TunnelManager.sendBytes(1, new byte[] {1, 2, 3});
        TunnelManager.sendText(2, "text");
        TunnelManager.sendRaw(5, new byte[] {4});
        TunnelManager.sendJson(new JSONObject("{\"type\":6,\"data\":{\"lat\":39.9,\"lon\":116.4}}"));
        for (TunnelServer.Upload upload : server.awaitUploads(5, 5000)) {
            System.out.println("server got kind " + upload.kind + " tag " + upload.tag + ": " + upload.body.length
                    + " bytes " + (upload.kind == 4 || upload.kind == 12 ? upload.text() : ""));
        }
        System.out.println("latency of tag 2: " + TunnelManager.queryLatency(2) + " ms");

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("heartbeats after a connectivity change: " + server.awaitHeartbeats(1, 5000));
        Thread.sleep(200);
        try (ResultCursor rows = DBProvider.getInstance().query("data_block", new String[] {"data"}, null, null, null, null)) {
            while (rows.moveToNext()) {
                System.out.println("stored download: " + new String(rows.getBlob(0)));
            }
        }

        NmeaManager nmea = new NmeaManager();
        for (String name : new String[] {"first", "second"}) {
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            NmeaCallback listener = (time, sentence) -> System.out.println(
                    name + " listener on thread " + Thread.currentThread().getName() + ": " + time + " " + sentence);
            nmea.addListener(listener, new LooperHolder(thread.getLooper()));
        }
        shadowOf(app.getSystemService(LocationManager.class)).simulateNmeaMessage("$GPGGA,092750.000,5321.6802,N", 5000L);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        System.out.println("GGA parts near 5500: " + String.join(" | ", nmea.getSentenceParts(5500)));
        server.stop();
    }
}
