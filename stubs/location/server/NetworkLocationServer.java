/*
 * Stand-in for the network-location server: a small replacement listening on 127.0.0.1. It reads
 * the APS request (iBeacons, Wi-Fi access points and cells), places it by the weighted centroid of
 * the known ones in known.tsv (accuracy from their spread; known iBeacons first, and the answer
 * then says it is an HD Bluetooth fix), adds the address, indoor sub-type and semantics of the
 * nearest known place, and answers with the APS response that location.response.LocationResponse
 * parses, its trace id in the header "traceid".
 */
package location.server;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

public class NetworkLocationServer {
    static final int STATUS_SUCCESS = 0, STATUS_FAILURE = 1;
    static final int RETYPE_NONE = 0, RETYPE_WIFI = 1, RETYPE_CELL = 2, RETYPE_INDOOR = -1;
    static final double METRES_PER_DEGREE = 111320;

    final Map<String, double[]> wifis = new HashMap<>();
    final Map<String, double[]> cells = new HashMap<>();
    final Map<String, double[]> beacons = new HashMap<>();
    final AtomicLong traces = new AtomicLong();
    final List<String[]> places = new ArrayList<>();
    HttpServer server;

    public NetworkLocationServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                NetworkLocationServer.class.getResourceAsStream("known.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f[0].equals("wifi") || f[0].equals("cell") || f[0].equals("beacon")) {
                    (f[0].equals("wifi") ? wifis : f[0].equals("cell") ? cells : beacons).put(f[1],
                            new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
                } else if (f[0].equals("place")) {
                    places.add(f);
                }
            }
        }
    }

    /** Starts listening on 127.0.0.1 at a free port; returns "127.0.0.1:port". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestBody().readAllBytes());
        String encoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(buf)) {
                gz.write(body);
            }
            body = buf.toByteArray();
        }
        exchange.getResponseHeaders().add("traceid", "trace-" + traces.incrementAndGet());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The APS response to an APS request body. */
    public byte[] answer(byte[] request) throws IOException {
        List<double[]> wifiFixes = new ArrayList<>(), cellFixes = new ArrayList<>(), beaconFixes = new ArrayList<>();
        try {
            CodedInputStream in = CodedInputStream.newInstance(request);
            for (int tag; (tag = in.readTag()) != 0; ) {
                int field = tag >>> 3;
                if (field == 2 || field == 3 || field == 4) {
                    CodedInputStream entry = CodedInputStream.newInstance(in.readByteArray());
                    String key = "";
                    int signal = 0;
                    for (int t; (t = entry.readTag()) != 0; ) {
                        if (t >>> 3 == 1) {
                            key = field == 2 ? String.valueOf(entry.readInt64()) : entry.readString();
                        } else if (t >>> 3 == 2) {
                            signal = entry.readSInt32();
                        } else {
                            entry.skipField(t);
                        }
                    }
                    double[] known = (field == 2 ? wifis : field == 3 ? cells : beacons).get(key);
                    if (known != null) {
                        // Stronger signals pull harder: weight 1 at -120 dBm or below, or with no
                        // reading (a positive value), 100 at -20 dBm or above.
                        double weight = signal > 0 ? 1 : Math.max(1, Math.min(100, signal + 120));
                        (field == 2 ? wifiFixes : field == 3 ? cellFixes : beaconFixes).add(new double[]{known[0], known[1], weight});
                    }
                } else {
                    in.skipField(tag);
                }
            }
        } catch (IOException e) {
            return message(out -> out.writeInt32(1, STATUS_FAILURE));
        }
        final boolean byBeacon = !beaconFixes.isEmpty(), byWifi = !byBeacon && !wifiFixes.isEmpty();
        List<double[]> fixes = byBeacon ? beaconFixes : byWifi ? wifiFixes : cellFixes;
        if (fixes.isEmpty()) {
            return message(out -> {
                out.writeInt32(1, STATUS_SUCCESS);
                out.writeByteArray(2, message(s -> {
                    s.writeInt32(1, RETYPE_NONE);
                    s.writeString(2, "no known access point or cell");
                }));
                out.writeBool(12, true);
            });
        }
        double sum = 0, lat = 0, lon = 0;
        for (double[] f : fixes) {
            sum += f[2];
            lat += f[0] * f[2];
            lon += f[1] * f[2];
        }
        final double cLat = lat / sum, cLon = lon / sum;
        double spread = 0;
        for (double[] f : fixes) {
            double d = distance(cLat, cLon, f[0], f[1]);
            spread += d * d * f[2];
        }
        final float accuracy = (float) Math.max(byBeacon ? 3 : byWifi ? 30 : 500, Math.sqrt(spread / sum));
        final String[] place = nearestPlace(cLat, cLon);
        // A place's row says whether a fix there is indoor ("-" for not), with its sub-type.
        final boolean indoor = place != null && !place[17].equals("-");
        return message(out -> {
            out.writeInt32(1, STATUS_SUCCESS);
            out.writeByteArray(2, message(s -> {
                s.writeInt32(1, indoor ? RETYPE_INDOOR : byBeacon || byWifi ? RETYPE_WIFI : RETYPE_CELL);
                s.writeString(2, byBeacon ? "bluetooth" : byWifi ? "wifi" : "cell");
            }));
            if (indoor) {
                out.writeInt32(14, Integer.parseInt(place[17]));
            }
            out.writeBool(16, byBeacon);
            out.writeByteArray(4, message(p -> {
                p.writeDouble(1, cLat);
                p.writeDouble(2, cLon);
                p.writeFloat(3, accuracy);
            }));
            if (place != null) {
                out.writeByteArray(3, message(a -> {
                    // country, adcode, city, district, citycode, province, desc, road, POI,
                    // number, street, AOI
                    int[] columns = {6, 4, 8, 9, 5, 7, -1, 10, 14, 12, 11, 13};
                    for (int i = 0; i < columns.length; i++) {
                        a.writeString(i + 1, columns[i] < 0
                                ? place[7] + place[8] + place[9] + place[11] + place[12] : place[columns[i]]);
                    }
                }));
                out.writeString(5, place[15]);
                out.writeString(6, place[16]);
                out.writeByteArray(10, message(s -> {
                    s.writeDouble(1, cLon);
                    s.writeDouble(2, cLat);
                    s.writeInt32(3, Integer.parseInt(place[19]));
                    s.writeString(4, place[18]);
                    s.writeByteArray(6, message(poi -> {
                        poi.writeString(1, place[15]);
                        poi.writeString(2, place[14]);
                        poi.writeDouble(3, Double.parseDouble(place[2]));
                        poi.writeDouble(4, Double.parseDouble(place[1]));
                        poi.writeString(7, place[16]);
                    }));
                }));
            }
        });
    }

    String[] nearestPlace(double lat, double lon) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] p : places) {
            double d = distance(lat, lon, Double.parseDouble(p[1]), Double.parseDouble(p[2]));
            if (d <= Double.parseDouble(p[3]) && d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * METRES_PER_DEGREE;
        double dx = (lon2 - lon1) * METRES_PER_DEGREE * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    interface Fields {
        void write(CodedOutputStream out) throws IOException;
    }

    static byte[] message(Fields fields) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buf);
        fields.write(out);
        out.flush();
        return buf.toByteArray();
    }
}
