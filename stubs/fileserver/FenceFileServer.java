// Stand-in for the fence and model file servers (restrictor fences, RTK fences, 3DMA fences
// and models): serves the files under a folder on 127.0.0.1, the URL path being the file's
// path below the folder, else below this file's folder (brdc.nav, a GPS navigation file for the
// ephemeris setting); the query (the location) is ignored. The SDK's config points the URLs at
// url().
package fileserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FenceFileServer {
    private final HttpServer server;

    public FenceFileServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            File file = new File(root, name);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : bundled(name.substring(1));
            exchange.sendResponseHeaders(body != null ? 200 : 404, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    /** A file beside this class, or null. */
    private static byte[] bundled(String name) throws IOException {
        try (InputStream in = FenceFileServer.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** The server's base URL, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
