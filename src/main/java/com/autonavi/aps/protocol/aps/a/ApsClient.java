package com.autonavi.aps.protocol.aps.a;

import com.autonavi.aps.protocol.aps.authority.ApsAuthority;
import com.autonavi.aps.protocol.aps.request.model.a.ApsRequest;
import com.autonavi.aps.protocol.aps.request.model.message.ApsRequestMessage;
import com.autonavi.aps.protocol.aps.response.model.a.ApsResponseModel;
import com.autonavi.aps.protocol.aps.response.model.b.ApsResponse;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.FormatType;

import java.io.IOException;

/**
 * APS client: turns a request model into the request message sent to the server, and a raw
 * response into the response model.
 */
public class ApsClient {
    public final ApsAuthority authority;

    public ApsClient(ApsAuthority authority) {
        this.authority = authority;
    }

    /** Parses the raw response's body into its model; only the PB format is spoken. */
    public ApsResponse parse(ApsResponse response) {
        if (!FormatType.PB.toString().equals(response.getFormat().format)) {
            throw new IllegalArgumentException("unsupported format " + response.getFormat().format);
        }
        try {
            response.model = ApsResponseModel.parse(response.body);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad APS response", e);
        }
        return response;
    }

    public ApsRequestMessage toRequestMessage(ApsRequest request) {
        return new ApsRequestMessage(request.toByteArray());
    }
}
