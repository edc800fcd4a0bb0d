/*
 * Sends an HTTP request through the local gateway to a local network location server, checking the
 * host rewrite taken from the config's domain pairs and the limit header added to the request. It
 * then feeds server limit headers into the gateway and checks that a new gateway, configured from
 * stored config, holds requests by those limits.
 */
package app.location.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.ConfigProvider;
import app.device.AppContext;
import app.http.HttpRequest;
import app.http.HttpResponse;
import location.server.NetworkLocationServer;

@RunWith(RobolectricTestRunner.class)
public class LocalGatewayTest {

    static HttpRequest request(String url) {
        HttpRequest request = new HttpRequest();
        request.url = url;
        return request;
    }

    @Test
    public void rewritesHostsHoldsRequestsAndKeepsLearnedLimits() throws Exception {
        AppContext.setAppContext(RuntimeEnvironment.getApplication());
        NetworkLocationServer server = new NetworkLocationServer();
        String host = server.start();
        // domainpairs maps aps.example to the local server's host, joined by an underscore.
        ConfigProvider.getInstance().update(new JSONObject().put("gateway", new JSONObject()
                .put("enable", true).put("domainpxy", true).put("limit", true)
                .put("domainpairs", "aps.example_" + host)));

        HttpRequest sent = request("http://aps.example/aps");
        sent.body = new byte[0];
        HttpResponse[] got = new HttpResponse[1];
        // got[0] is read as soon as send returns, so the test relies on the callback having run by
        // then.
        AppContext.getHttpClient().send(sent, (response, req) -> got[0] = response);
        server.stop();
        assertEquals(200, got[0].statusCode);
        assertEquals("http://" + host + "/aps", sent.url);
        assertEquals("TI", sent.headers.get("LIMIT-S"));

        // The server allows one request a minute on /interval, and /window only in a window that
        // began an hour ago (Beijing time) and lasted a minute.
        LocalGateway gateway = AppContext.getHttpClient().gateway;
        HttpResponse limits = new HttpResponse(200);
        limits.headers.put("LIMIT-I", "60");
        limits.headers.put("LIMIT-E", "24");
        gateway.applyServerStrategy(limits, request("http://limits.example/interval"));
        // Seconds since midnight at UTC+8: the epoch seconds are shifted by 8 hours and taken
        // modulo a day.
        long second = (System.currentTimeMillis() / 1000 + 8 * 3600) % 86400;
        limits = new HttpResponse(200);
        // Adding 82800 s, which is 23 hours, modulo a day gives one hour before now; for example
        // 43200 (noon) becomes 39600 (11:00). The -60 gives the window's length in seconds.
        limits.headers.put("LIMIT-T", (second + 82800) % 86400 + "-60");
        limits.headers.put("LIMIT-E", "24");
        gateway.applyServerStrategy(limits, request("http://limits.example/window"));

        // A restarted gateway reads the limits back from storage.
        gateway = new LocalGateway();
        gateway.configure(GatewayConfig.load());
        // The first interval request passes and starts the 60 s interval, so the second one is
        // held for just under a minute.
        assertNull(gateway.resolveRequest(request("http://limits.example/interval")));
        LimitRequest held = gateway.resolveRequest(request("http://limits.example/interval"));
        assertEquals(LimitRequest.TYPE_INTERVAL, held.limitType);
        assertTrue(held.retryAfterMillis > 55000 && held.retryAfterMillis <= 60000);

        held = gateway.resolveRequest(request("http://limits.example/window"));
        assertEquals(LimitRequest.TYPE_BUCKET, held.limitType);
        // The window next opens 23 hours from now, 82800000 ms, allowing five seconds of slack.
        assertTrue(Math.abs(held.retryAfterMillis - 82800000L) <= 5000);
    }
}
