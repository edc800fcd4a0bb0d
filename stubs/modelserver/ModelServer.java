// Replacement for the model server (a server): listens on 127.0.0.1 and answers the SDK's model
// requests from models.tsv beside this file, for each area of the request's list. An area without
// points asks for the named model's settings and version (not modified when the version sent is
// current); an area with a point asks for the package (meta, obs, config) of the area holding it.
package modelserver;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ModelServer {
    private final HttpServer server;
    private final List<String[]> rows = new ArrayList<>();

    /** Starts on a free port of 127.0.0.1. */
    public ModelServer() throws IOException {
        try (InputStream in = ModelServer.class.getResourceAsStream("models.tsv");
             Scanner lines = new Scanner(in, "UTF-8")) {
            while (lines.hasNextLine()) {
                String line = lines.nextLine();
                if (!line.startsWith("#") && !line.isEmpty()) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/model/get", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/model/get";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(request);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private byte[] answer(JSONObject request) throws Exception {
        String name = request.getJSONArray("algorithmList").getJSONObject(0).getString("name");
        JSONArray areas = request.getJSONArray("areaList");
        List<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < areas.length(); i++) {
            // every area carries its model versions; one without them is a malformed request
            String version = areas.getJSONObject(i).getJSONArray("modelVersionList").getJSONObject(0).optString("version");
            JSONArray points = areas.getJSONObject(i).optJSONArray("points");
            for (String[] row : rows) {
                if (!row[0].equals(name)) {
                    continue;
                }
                if (points == null && row[3].isEmpty()) {
                    boolean current = row[1].equals(version);
                    parts.add(part(Long.parseLong(row[1]), current, current ? "" : row[2], "config", new byte[0]));
                } else if (points != null && !row[3].isEmpty() && contains(row[3], points.getJSONObject(0))) {
                    long v = Long.parseLong(row[1]);
                    parts.add(part(v, false, "", "meta", row[4].getBytes(StandardCharsets.UTF_8)));
                    parts.add(part(v, false, "", "obs", row[5].getBytes(StandardCharsets.UTF_8)));
                    parts.add(part(v, false, "", "config", row[2].getBytes(StandardCharsets.UTF_8)));
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt32(1, parts.isEmpty() ? 404 : 200);
        out.writeString(2, parts.isEmpty() ? "no model for " + name : "ok");
        if (!parts.isEmpty()) {
            ByteArrayOutputStream algorithm = new ByteArrayOutputStream();
            CodedOutputStream a = CodedOutputStream.newInstance(algorithm);
            for (byte[] part : parts) {
                a.writeByteArray(1, part);
            }
            a.flush();
            out.writeByteArray(3, algorithm.toByteArray());
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static boolean contains(String area, JSONObject point) {
        String[] b = area.split(",");
        double lat = point.optLong("lat") / 1e6, lon = point.optLong("lon") / 1e6;
        return lat >= Double.parseDouble(b[0]) && lon >= Double.parseDouble(b[1])
                && lat <= Double.parseDouble(b[2]) && lon <= Double.parseDouble(b[3]);
    }

    private static byte[] part(long version, boolean notModified, String setting, String name, byte[] payload)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeInt64(1, version);
        out.writeBool(2, notModified);
        out.writeString(3, setting);
        out.writeString(4, name);
        out.writeByteArray(5, payload);
        out.flush();
        return bytes.toByteArray();
    }
}
