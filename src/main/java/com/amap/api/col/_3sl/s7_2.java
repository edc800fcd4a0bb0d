package com.amap.api.col._3sl;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Network-location response of the protobuf service: status e (1 = OK), the locations g, the state,
 * address, POI status and control blocks, the semantics l and the park info o.
 */
public class s7_2 {
    public int e;
    public final List<eb_2> g = new ArrayList<>();
    public y6_2 state;
    public pc_2 address;
    public la_2 poiStatus;
    public z8_2 control;
    public final List<fd_2> l = new ArrayList<>();
    public ByteString o;

    public static s7_2 A(byte[] data) throws IOException {
        s7_2 m = new s7_2();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.e = in.readInt32(); break;
                case 2: m.g.add(eb_2.A(in.readByteArray())); break;
                case 3: m.state = y6_2.A(in.readByteArray()); break;
                case 4: m.address = pc_2.A(in.readByteArray()); break;
                case 5: m.poiStatus = la_2.A(in.readByteArray()); break;
                case 6: m.control = z8_2.A(in.readByteArray()); break;
                case 7: m.l.add(fd_2.A(in.readByteArray())); break;
                case 8: m.o = in.readBytes(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }

    public eb_2 B(int index) {
        return g.get(index);
    }

    public y6_2 D() {
        return state;
    }

    public pc_2 J() {
        return address;
    }

    public la_2 H() {
        return poiStatus;
    }

    public z8_2 F() {
        return control;
    }
}
