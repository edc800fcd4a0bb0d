package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A semantics entry of the protobuf response: longitude e, latitude f, confidence g, scenes h,
 * scene code m, and the POI, building, block and area it lies in.
 */
public class ProtoSemantics {
    public double e, f;
    public int g;
    public String h = "", m = "";
    public ProtoPoi poi, building;
    public ProtoBlock block, area;

    public static ProtoSemantics parse(byte[] data) throws IOException {
        ProtoSemantics s = new ProtoSemantics();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: s.e = in.readDouble(); break;
                case 2: s.f = in.readDouble(); break;
                case 3: s.g = in.readInt32(); break;
                case 4: s.h = in.readString(); break;
                case 5: s.m = in.readString(); break;
                case 6: s.poi = ProtoPoi.parse(in.readByteArray()); break;
                case 7: s.building = ProtoPoi.parse(in.readByteArray()); break;
                case 8: s.block = ProtoBlock.parse(in.readByteArray()); break;
                case 9: s.area = ProtoBlock.parse(in.readByteArray()); break;
                default: in.skipField(tag);
            }
        }
        return s;
    }

    public ProtoPoi H() {
        return poi;
    }

    public ProtoPoi D() {
        return building;
    }

    public ProtoBlock C() {
        return block;
    }

    public ProtoBlock B() {
        return area;
    }
}
