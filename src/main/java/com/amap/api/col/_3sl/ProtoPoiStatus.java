/*
 * Decodes a POI status message by reading tags until the end of the input, taking field 1 as poiid
 * and field 2 as floor and skipping any other field.
 */
package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * POI status of the protobuf response: POI id and floor (for example "3F").
 */
public class ProtoPoiStatus {
    public String poiid = "";
    public String floor = "";

    public static ProtoPoiStatus parse(byte[] data) throws IOException {
        ProtoPoiStatus m = new ProtoPoiStatus();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            // The low three bits of a tag hold the wire type, so shifting them off leaves the
            // field number: tag 18 >>> 3 is 2, the floor.
            switch (tag >>> 3) {
                case 1: m.poiid = in.readString(); break;
                case 2: m.floor = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
