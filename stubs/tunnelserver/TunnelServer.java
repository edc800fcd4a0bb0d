// Replacement for the up-tunnel's server (not available): a small HTTP server on 127.0.0.1 that
// opens and closes sessions, counts heartbeats, keeps every uploaded record and hands out the
// blocks offered to it on the download channel, one a request.
package tunnelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TunnelServer {
    public static final String CONTROL = "/control", HEARTBEAT = "/heartbeat", UPLOAD = "/upload",
            DOWNLOAD = "/download";

    /** One uploaded record. */
    public static class Upload {
        public final int kind;
        public final int tag;
        public final byte[] body;

        Upload(int kind, int tag, byte[] body) {
            this.kind = kind;
            this.tag = tag;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public final HttpServer server;
    public final List<Upload> uploads = new ArrayList<>();
    public final HashSet<String> sessions = new HashSet<>();
    public final ArrayDeque<byte[]> downloads = new ArrayDeque<>();
    public int heartbeats;
    public int nextSession;

    /** Listens on 127.0.0.1 at a free port. */
    public TunnelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void offer(byte[] block) {
        downloads.add(block);
    }

    /** Waits up to timeout ms until at least count records have arrived; gives a copy of them. */
    public synchronized List<Upload> awaitUploads(int count, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (uploads.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(uploads);
    }

    public synchronized int awaitHeartbeats(int count, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (heartbeats < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return heartbeats;
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        String session = exchange.getRequestHeaders().getFirst("Tunnel-Session");
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int status = 200;
        synchronized (this) {
            if (CONTROL.equals(path)) {
                if ("open".equals(new String(body, StandardCharsets.UTF_8))) {
                    session = "s" + (++nextSession);
                    sessions.add(session);
                    answer = session.getBytes(StandardCharsets.UTF_8);
                } else {
                    sessions.remove(session);
                }
            } else if (!sessions.contains(session)) {
                status = 404;
            } else if (HEARTBEAT.equals(path)) {
                heartbeats++;
            } else if (UPLOAD.equals(path)) {
                uploads.add(new Upload(header(exchange, "Tunnel-Kind"), header(exchange, "Tunnel-Tag"), body));
            } else if (DOWNLOAD.equals(path)) {
                answer = downloads.isEmpty() ? answer : downloads.poll();
            } else {
                status = 404;
            }
            notifyAll();
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static int header(HttpExchange exchange, String name) {
        return Integer.parseInt(exchange.getRequestHeaders().getFirst(name));
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
