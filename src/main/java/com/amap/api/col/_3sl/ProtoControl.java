package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Control block of the protobuf response: coordinate flag and control type.
 */
public class ProtoControl {
    public boolean coord;
    public String controlType = "";

    public static ProtoControl parse(byte[] data) throws IOException {
        ProtoControl m = new ProtoControl();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.coord = in.readBool(); break;
                case 2: m.controlType = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
