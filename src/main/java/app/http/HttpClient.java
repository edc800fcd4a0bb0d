/*
 * Runs each send synchronously: the gateway's settings are refreshed, the gateway may answer the
 * request itself, otherwise the request goes out through HttpURLConnection and the result goes
 * back to the gateway, then the callback gets the response. execute turns an IOException into a
 * status -1 response instead of throwing.
 */
package app.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import app.location.gateway.GatewayConfig;
import app.location.gateway.LocalGateway;
import app.log.Logger;

/**
 * Sends HTTP requests on the caller's thread. Each request passes the local gateway first, which
 * may rewrite its host or hold it back with a LimitRequest, and each response teaches the gateway
 * the server's limits.
 */
public class HttpClient {
    public static final int TIMEOUT_MS = 10000;

    public interface Callback {
        void onResponse(HttpResponse response, HttpRequest request);
    }

    public final LocalGateway gateway = new LocalGateway();

    /** The callback gets a LimitRequest for a held-back request, else the server's response. */
    public void send(HttpRequest request, Callback callback) {
        // Settings are read again on every send, so a config change takes effect on the next
        // request.
        gateway.configure(GatewayConfig.load());
        // A non-null result means the gateway answered, and no network call is made.
        HttpResponse response = gateway.resolveRequest(request);
        if (response == null) {
            response = execute(request);
            // Failed exchanges with status -1 reach the gateway as well.
            gateway.applyServerStrategy(response, request);
        }
        if (callback != null) {
            callback.onResponse(response, request);
        }
    }

    public HttpResponse execute(HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(request.timeoutMs);
            connection.setReadTimeout(request.timeoutMs);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // With no body the connection keeps HttpURLConnection's default GET.
            if (request.body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            // getResponseCode sends the request and waits for the status line.
            HttpResponse response = new HttpResponse(connection.getResponseCode());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes under a null key and is skipped; a repeated header keeps
                // only its first value.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    response.headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            // From 400 up the body is on the error stream, which may be null; then body stays
            // null.
            InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream body = in) {
                    // Bytes are stored as received; unzipping is left to HttpResponse.decodeBody.
                    response.body = body.readAllBytes();
                }
            }
            return response;
        } catch (IOException e) {
            Logger.exception(e);
            // On failure there is status -1, ERROR_IO, no headers and a null body.
            HttpResponse response = new HttpResponse(-1);
            response.errorCode = HttpResponse.ERROR_IO;
            return response;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, so the connection is released either way.
                connection.disconnect();
            }
        }
    }
}
