package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A semantics entry of the protobuf response: longitude e, latitude f, confidence g, scenes h,
 * scene code m, and the POI, building, block and area it lies in.
 */
public class fd_2 {
    public double e, f;
    public int g;
    public String h = "", m = "";
    public t9_2 poi, building;
    public i8_2 block, area;

    public static fd_2 A(byte[] data) throws IOException {
        fd_2 s = new fd_2();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: s.e = in.readDouble(); break;
                case 2: s.f = in.readDouble(); break;
                case 3: s.g = in.readInt32(); break;
                case 4: s.h = in.readString(); break;
                case 5: s.m = in.readString(); break;
                case 6: s.poi = t9_2.A(in.readByteArray()); break;
                case 7: s.building = t9_2.A(in.readByteArray()); break;
                case 8: s.block = i8_2.A(in.readByteArray()); break;
                case 9: s.area = i8_2.A(in.readByteArray()); break;
                default: in.skipField(tag);
            }
        }
        return s;
    }

    public t9_2 H() {
        return poi;
    }

    public t9_2 D() {
        return building;
    }

    public i8_2 C() {
        return block;
    }

    public i8_2 B() {
        return area;
    }
}
