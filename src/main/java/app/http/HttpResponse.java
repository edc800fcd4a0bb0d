package app.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP response. statusCode is the HTTP status, or -1 when none came back; errorCode is 0, or
 * ERROR_IO when the exchange failed.
 */
public class HttpResponse {
    public static final int ERROR_IO = 1;

    public int statusCode;
    public int errorCode;
    public Map<String, String> headers = new HashMap<>();
    public byte[] body;

    public HttpResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getHeader(String name) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * The body as sent by the server: unzipped when gzip is allowed and the body is gzip data,
     * otherwise as it is; null for no body.
     */
    public byte[] decodeBody(byte[] body, boolean gzip) throws IOException {
        if (body == null || !gzip || body.length < 2 || body[0] != (byte) 0x1f || body[1] != (byte) 0x8b) {
            return body;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        }
    }
}
