package com.autonavi.aps.protocol.aps.a;

import com.autonavi.aps.protocol.aps.response.model.vo.fields.FormatType;

import java.io.IOException;

/**
 * APS client: turns a request model into the request message sent to the server, and a raw
 * response into the response model.
 */
public class b_2 {
    public final com.autonavi.aps.protocol.aps.authority.a_2 authority;

    public b_2(com.autonavi.aps.protocol.aps.authority.a_2 authority) {
        this.authority = authority;
    }

    /** Parses the raw response's body into its model; only the PB format is spoken. */
    public com.autonavi.aps.protocol.aps.response.model.b.a_2 a(
            com.autonavi.aps.protocol.aps.response.model.b.a_2 response) {
        if (!FormatType.PB.toString().equals(response.b().format)) {
            throw new IllegalArgumentException("unsupported format " + response.b().format);
        }
        try {
            response.model = com.autonavi.aps.protocol.aps.response.model.a.a_2.parse(response.body);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad APS response", e);
        }
        return response;
    }

    public com.autonavi.aps.protocol.aps.request.model.message.a_2 a(
            com.autonavi.aps.protocol.aps.request.model.a.a_2 request) {
        return new com.autonavi.aps.protocol.aps.request.model.message.a_2(request.toByteArray());
    }
}
