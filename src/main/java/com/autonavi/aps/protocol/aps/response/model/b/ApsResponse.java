package com.autonavi.aps.protocol.aps.response.model.b;

import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.response.model.a.ApsResponseModel;

/**
 * A raw APS response: protocol version, body format and body bytes; e() is the model once the
 * client has parsed it.
 */
public class ApsResponse {
    public Version version;
    public final Format format = new Format();
    public byte[] body;
    public ApsResponseModel model;

    /** The body format, as a FormatType name. */
    public static class Format {
        public String format;

        public void a(String format) {
            this.format = format;
        }
    }

    public void a(Version version) {
        this.version = version;
    }

    public Format b() {
        return format;
    }

    public void a(byte[] body) {
        this.body = body;
    }

    public ApsResponseModel e() {
        return model;
    }
}
