/*
 * Checks that LocationResponse turns a server body into an AmapLocationNetwork. A request with two
 * known access points gives a correct fix with position, address, POI, floor and semantics. An
 * unknown access point gives a fix marked incorrect with serverError 1, and an empty body gives
 * null. Bodies come straight from NetworkLocationServer.answer, so no HTTP is involved.
 */
package location.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amap.location.support.bean.location.AmapLocationNetwork;
import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.request.model.a.ApsRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.http.HttpResponse;
import app.net.StringUtils;
import aps.client.ApsProtocolClientUtil;
import location.server.NetworkLocationServer;

@RunWith(RobolectricTestRunner.class)
public class LocationResponseTest {

    /**
     * Wraps the body in a status-200 HttpResponse, so only the body decides the result.
     */
    static AmapLocationNetwork parse(byte[] body) {
        HttpResponse response = new HttpResponse(200);
        response.body = body;
        return new LocationResponse(response).getLocationNetwork();
    }

    @Test
    public void parsesPositionAddressFloorSemanticsAndServerError() throws Exception {
        // The protocol client is initialized for V1 before any ApsRequest is built.
        ApsProtocolClientUtil.getInstance().initialize(Version.V1.toString());
        NetworkLocationServer server = new NetworkLocationServer();
        ApsRequest request = new ApsRequest(Version.V1.toString());
        request.addWifi(1001, -40, 0, false);
        request.addWifi(1002, -60, 0, false);
        AmapLocationNetwork location = parse(server.answer(request.toByteArray()));
        assertTrue(location.isCorrect());
        assertEquals(39.9088, location.getLatitude(), 0.0002);
        assertEquals(116.3977, location.getLongitude(), 0.0002);
        assertTrue(location.getAccuracy() >= 30);
        // StringUtils.describe gives the location's fields as a JSON string, from which district,
        // poiname, floor and serverError are read.
        JSONObject fields = new JSONObject(StringUtils.describe(location, ""));
        assertEquals("东城区", fields.getString("district"));
        assertEquals("国家博物馆", fields.getString("poiname"));
        assertEquals(2, fields.getInt("floor"));
        assertEquals(0, fields.getInt("serverError"));
        assertEquals("B000A7BD6C", new org.json.JSONArray(location.getSemantics())
                .getJSONObject(0).getJSONObject("poi").getString("id"));

        request = new ApsRequest(Version.V1.toString());
        // An access point id the server does not know, which should give an incorrect fix with
        // serverError 1.
        request.addWifi(9999, -40, 0, false);
        location = parse(server.answer(request.toByteArray()));
        assertFalse(location.isCorrect());
        assertEquals(1, new JSONObject(StringUtils.describe(location, "")).getInt("serverError"));

        assertNull(parse(new byte[0]));
    }
}
