package com.autonavi.aps.protocol.aps.request.model.message;

/**
 * An encoded APS request, the body sent to the server.
 */
public class ApsRequestMessage {
    public final byte[] body;

    public ApsRequestMessage(byte[] body) {
        this.body = body;
    }
}
