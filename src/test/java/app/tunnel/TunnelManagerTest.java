/*
 * End-to-end Robolectric test of TunnelManager against a local TunnelServer. The settings point
 * every channel at the server with interval 0, the manager is initialised, and records of each
 * kind are sent and checked on arrival. The test then holds records with a long upload interval
 * and a pause, releases them with resume, and triggers heartbeats with connectivity broadcasts.
 * Finally it checks that a refused record is resent after a heartbeat and that the offered block
 * is stored. The worker looper is the main looper, idled after each broadcast, while uploads are
 * awaited from the server with timeouts.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppContext;
import app.location.provider.ProviderFactory;
import app.looper.LooperHolder;
import dbsupport.ResultCursor;
import storage.db.DBProvider;
import tunnelconfig.TunnelConfig;
import tunnelconfig.TunnelParams;
import tunnelserver.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class TunnelManagerTest {

    @Test
    public void sendsInOrderHoldsWhilePausedAndBeatsOnConnectivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(app);
        AppContext.workerLooper = new LooperHolder(Looper.getMainLooper());
        AppContext.providerFactory = new ProviderFactory();
        TunnelServer server = new TunnelServer();
        TunnelSettings settings = new TunnelSettings();
        settings.header = new TunnelConfig();
        settings.header.url = server.url();
        settings.controlParams = new TunnelParams(TunnelServer.CONTROL, 0);
        settings.heartbeatParams = new TunnelParams(TunnelServer.HEARTBEAT, 0);
        settings.uploadParams = new TunnelParams(TunnelServer.UPLOAD, 0);
        settings.downloadParams = new TunnelParams(TunnelServer.DOWNLOAD, 0);
        // Clears the database singleton, so the store is opened afresh for this application.
        DBProvider.instance = null;
        // The block is offered before init so that the first heartbeat can fetch it.
        server.offer(new byte[] {4, 2});
        TunnelManager.init(settings);

        // Sent before the work thread is ready; the JSON without a type is dropped.
        TunnelManager.sendEvent(3);
        TunnelManager.sendBytes(1, new byte[] {1});
        TunnelManager.sendText(2, "text");
        TunnelManager.sendRaw(5, new byte[] {2});
        TunnelManager.sendJson(new JSONObject("{\"data\":1}"));
        TunnelManager.sendJson(new JSONObject("{\"type\":6,\"data\":{\"lat\":1}}"));
        List<TunnelServer.Upload> got = server.awaitUploads(5, 5000);
        // Each pair is the server's kind and tag, in call order: event 3 is kind 1, bytes kind 2,
        // text kind 4, raw kind 5, and JSON type 6 is kind 12.
        int[][] sent = {{1, 3}, {2, 1}, {4, 2}, {5, 5}, {12, 6}};
        for (int i = 0; i < sent.length; i++) {
            assertArrayEquals(sent[i], new int[] {got.get(i).kind, got.get(i).tag});
        }
        // Only the data object of the JSON record is sent as its text.
        assertEquals("{\"lat\":1}", got.get(4).text());

        // From here records wait for the upload period; a pause holds them, a resume sends them.
        settings.uploadParams.interval = 60000;
        // With a 60 s upload period the text waits, and the pause then keeps both it and a
        // heartbeat from going out.
        TunnelManager.sendText(8, "held");
        TunnelManager.pause();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Gives the work thread time to act, so any send would show in the counts below. The 300
        // ms here is also the lower bound checked for tag 8's latency later.
        Thread.sleep(300);
        assertEquals(5, server.uploads.size());
        assertEquals(0, server.heartbeats);
        // Resuming sends the held record as the sixth upload.
        TunnelManager.resume();
        assertEquals("held", server.awaitUploads(6, 5000).get(5).text());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A connectivity broadcast while resumed yields one heartbeat.
        assertEquals(1, server.awaitHeartbeats(1, 5000));
        // The work thread sent the heartbeat after the held record's answer, so its time is in.
        assertTrue(TunnelManager.queryLatency(8) >= 300);

        // A record the server refuses is kept and sent after the next heartbeat, on a new session.
        settings.uploadParams.interval = 0;
        // With sessions cleared the server refuses the next record, so the upload count stays at
        // six.
        server.sessions.clear();
        TunnelManager.sendText(9, "again");
        Thread.sleep(300);
        assertEquals(6, server.uploads.size());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the next heartbeat the record arrives as the seventh upload.
        assertEquals("again", server.awaitUploads(7, 5000).get(6).text());

        // The first heartbeat fetched the offered block into the store.
        try (ResultCursor rows = DBProvider.getInstance().query("data_block", new String[] {"data"}, null, null, null, null)) {
            // One row holding the offered bytes 4, 2 shows the block was stored once.
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertArrayEquals(new byte[] {4, 2}, rows.getBlob(0));
        }
        server.stop();
    }
}
