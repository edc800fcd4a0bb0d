package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * One location of the protobuf response: longitude f and latitude e in millionths of a degree,
 * accuracy g in metres, speed q in hundredths of km/h, bearing r and altitude s.
 */
public class ProtoLocation {
    public long f;
    public long e;
    public float g;
    public int q;
    public float r;
    public double s;

    public static ProtoLocation parse(byte[] data) throws IOException {
        ProtoLocation m = new ProtoLocation();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.f = in.readSInt64(); break;
                case 2: m.e = in.readSInt64(); break;
                case 3: m.g = in.readFloat(); break;
                case 4: m.q = in.readInt32(); break;
                case 5: m.r = in.readFloat(); break;
                case 6: m.s = in.readDouble(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
