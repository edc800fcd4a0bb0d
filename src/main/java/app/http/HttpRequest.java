package app.http;

import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request: POST with the body when there is one, GET otherwise.
 */
public class HttpRequest {
    public String url;
    public final Map<String, String> headers = new HashMap<>();
    public byte[] body;
    /** Connect and read timeout. */
    public int timeoutMs = HttpClient.TIMEOUT_MS;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /** Adds the headers every request carries: the client reads gzip bodies. */
    public void prepare() {
        headers.put("Accept-Encoding", "gzip");
    }
}
