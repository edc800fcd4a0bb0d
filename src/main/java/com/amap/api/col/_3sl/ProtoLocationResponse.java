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
public class ProtoLocationResponse {
    public int e;
    public final List<ProtoLocation> g = new ArrayList<>();
    public ProtoState state;
    public ProtoAddress address;
    public ProtoPoiStatus poiStatus;
    public ProtoControl control;
    public final List<ProtoSemantics> l = new ArrayList<>();
    public ByteString o;

    public static ProtoLocationResponse parse(byte[] data) throws IOException {
        ProtoLocationResponse m = new ProtoLocationResponse();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.e = in.readInt32(); break;
                case 2: m.g.add(ProtoLocation.parse(in.readByteArray())); break;
                case 3: m.state = ProtoState.parse(in.readByteArray()); break;
                case 4: m.address = ProtoAddress.parse(in.readByteArray()); break;
                case 5: m.poiStatus = ProtoPoiStatus.parse(in.readByteArray()); break;
                case 6: m.control = ProtoControl.parse(in.readByteArray()); break;
                case 7: m.l.add(ProtoSemantics.parse(in.readByteArray())); break;
                case 8: m.o = in.readBytes(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }

    public ProtoLocation B(int index) {
        return g.get(index);
    }

    public ProtoState D() {
        return state;
    }

    public ProtoAddress J() {
        return address;
    }

    public ProtoPoiStatus H() {
        return poiStatus;
    }

    public ProtoControl F() {
        return control;
    }
}
