package com.autonavi.aps.protocol.aps.response.model.b;

import com.autonavi.aps.protocol.aps.common.enums.Version;
import com.autonavi.aps.protocol.aps.response.model.a.ApsResponseModel;

/**
 * A raw APS response: protocol version, body format and body bytes; getModel() is the model
 * once the client has parsed it.
 */
public class ApsResponse {
    public Version version;
    public final Format format = new Format();
    public byte[] body;
    public ApsResponseModel model;

    /** The body format, as a FormatType name. */
    public static class Format {
        public String format;

        public void setFormat(String format) {
            this.format = format;
        }
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public Format getFormat() {
        return format;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public ApsResponseModel getModel() {
        return model;
    }
}
