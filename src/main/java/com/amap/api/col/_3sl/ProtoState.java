package com.amap.api.col._3sl;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * State block of the protobuf response: retype f, rdesc e, resubtype g, coord h, scenario
 * confidence j, Wi-Fi info l and main cell i.
 */
public class ProtoState {
    public int f;
    public String e = "";
    public int g;
    public int h;
    public int j;
    public ByteString l;
    public String i = "";

    public static ProtoState parse(byte[] data) throws IOException {
        ProtoState m = new ProtoState();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.f = in.readInt32(); break;
                case 2: m.e = in.readString(); break;
                case 3: m.g = in.readInt32(); break;
                case 4: m.h = in.readInt32(); break;
                case 5: m.j = in.readInt32(); break;
                case 6: m.l = in.readBytes(); break;
                case 7: m.i = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
