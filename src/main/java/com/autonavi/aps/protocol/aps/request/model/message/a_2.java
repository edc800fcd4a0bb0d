package com.autonavi.aps.protocol.aps.request.model.message;

/**
 * An encoded APS request, the body sent to the server.
 */
public class a_2 {
    public final byte[] body;

    public a_2(byte[] body) {
        this.body = body;
    }
}
