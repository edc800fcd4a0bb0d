package app.pellaza;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import app.device.AppContext;
import app.log.Logger;
import app.tunnel.TunnelSettings;

import dbsupport.RowValues;

import handler.MessageHandler;
import handler.MessageCallback;
import handler.LooperHandle;

import storage.db.DBProvider;

import tunnelconfig.TunnelParams;
import tunneldata.ParsedTunnelData;

/**
 * The up-tunnel's client, run on the tunnel's work thread. It opens a session on the control
 * channel, holds records until the upload channel's period has passed (at once when it is 0) and
 * uploads them in order, sends heartbeats on its period and when asked, and after each heartbeat
 * keeps the block the server has on the download channel in the store. A channel whose params are
 * null is off.
 * While paused nothing is sent and records are held. A record the server did not take is kept
 * and sent again after the next heartbeat, which opens a new session first.
 */
public class TunnelWorker implements MessageCallback {
    public static final String TAG = "PellaZa";
    /** Kinds of message 10 (1 status, 2 bytes, 4 string, 5 payload); a location has its code 12. */
    public static final int KIND_LOCATION = 12;
    public static final int MSG_UPLOAD = 1;
    public static final int MSG_HEARTBEAT = 2;

    public TunnelInfo info;
    public TunnelSettings settings;
    public MessageHandler timer;
    /** The server's id for this connection; null while not connected. */
    public String session;
    public boolean paused;
    public final ArrayList<Record> held = new ArrayList<>();

    public TunnelWorker(int flags) {}

    public void init(TunnelInfo info, TunnelSettings settings, LooperHandle looper) {
        this.info = info;
        this.settings = settings;
        this.timer = AppContext.workerFactory.createHandler(looper, this);
        connect();
        scheduleHeartbeat();
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        if (what == MSG_UPLOAD) {
            upload();
        } else if (what == MSG_HEARTBEAT) {
            heartbeat();
        }
    }

    /** A status record carries its value as its tag and no data. */
    public void handle(int what, int kind, int tag, Object data) {
        byte[] body;
        if (data instanceof byte[]) {
            body = (byte[]) data;
        } else {
            body = data == null ? new byte[0] : data.toString().getBytes(StandardCharsets.UTF_8);
        }
        hold(new Record(kind, tag, body));
    }

    public void handleLocation(ParsedTunnelData data) {
        hold(new Record(KIND_LOCATION, data.type, data.data.getBytes(StandardCharsets.UTF_8)));
    }

    public void hold(Record record) {
        held.add(record);
        long period = settings.uploadParams == null ? 0 : settings.uploadParams.interval;
        if (period <= 0) {
            upload();
        } else if (!timer.hasMessages(MSG_UPLOAD)) {
            timer.sendMessageDelayed(MSG_UPLOAD, period);
        }
    }

    /** Sends the held records in order; stops at the first the server does not take. */
    public void upload() {
        if (paused || settings.uploadParams == null || (session == null && !connect())) {
            return;
        }
        while (!held.isEmpty()) {
            Record record = held.get(0);
            if (request(settings.uploadParams, record.kind, record.tag, record.body) == null) {
                session = null;
                return;
            }
            held.remove(0);
            info.setTime(record.tag, (System.nanoTime() - record.created) / 1000000L);
        }
    }

    public void heartbeat() {
        scheduleHeartbeat();
        if (paused || settings.heartbeatParams == null || (session == null && !connect())) {
            return;
        }
        if (request(settings.heartbeatParams, 0, 0, null) == null) {
            // The server may have dropped the session: open a new one next time.
            session = null;
            return;
        }
        download();
        upload();
    }

    /** A block fetched from the server goes into the store's data_block table, type 0. */
    public void download() {
        byte[] block = settings.downloadParams == null ? null : request(settings.downloadParams, 0, 0, null);
        if (block == null || block.length == 0) {
            return;
        }
        DBProvider store = DBProvider.getInstance();
        if (store != null) {
            store.insert("data_block", new RowValues().put("type", 0).put("data", block)
                    .put("time", AppContext.clock.currentTimeMillis()));
        }
    }

    public void scheduleHeartbeat() {
        timer.removeMessages(MSG_HEARTBEAT);
        if (!paused && settings.heartbeatParams != null && settings.heartbeatParams.interval > 0) {
            timer.sendMessageDelayed(MSG_HEARTBEAT, settings.heartbeatParams.interval);
        }
    }

    /** Closes the session and holds records until resume. */
    public void pause() {
        paused = true;
        timer.removeMessages(MSG_HEARTBEAT);
        timer.removeMessages(MSG_UPLOAD);
        disconnect();
    }

    public void resume() {
        paused = false;
        connect();
        scheduleHeartbeat();
        upload();
    }

    /** Ends the tunnel: the session is closed and held records are dropped. */
    public void stop() {
        pause();
        held.clear();
    }

    public boolean connect() {
        if (settings.controlParams == null) {
            session = "";
            return true;
        }
        byte[] id = request(settings.controlParams, 0, 0, "open".getBytes(StandardCharsets.UTF_8));
        session = id == null ? null : new String(id, StandardCharsets.UTF_8);
        return session != null;
    }

    public void disconnect() {
        if (session != null && settings.controlParams != null) {
            request(settings.controlParams, 0, 0, "close".getBytes(StandardCharsets.UTF_8));
        }
        session = null;
    }

    /**
     * POSTs the body (a GET when it is null) to the channel with the header fields, the session
     * and the record's kind and tag; gives the answer's body, or null when it failed.
     */
    public byte[] request(TunnelParams params, int kind, int tag, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(settings.header.url + params.path).openConnection();
            connection.setConnectTimeout(params.timeout);
            connection.setReadTimeout(params.timeout);
            for (Map.Entry<String, String> field : settings.header.fields.entrySet()) {
                connection.setRequestProperty(field.getKey(), field.getValue());
            }
            if (session != null) {
                connection.setRequestProperty("Tunnel-Session", session);
            }
            connection.setRequestProperty("Tunnel-Kind", String.valueOf(kind));
            connection.setRequestProperty("Tunnel-Tag", String.valueOf(tag));
            if (body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toByteArray();
        } catch (Exception e) {
            Logger.warn(TAG, "tunnel request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static class Record {
        public final int kind;
        public final int tag;
        public final byte[] body;
        public final long created = System.nanoTime();

        public Record(int kind, int tag, byte[] body) {
            this.kind = kind;
            this.tag = tag;
            this.body = body;
        }
    }
}
