package com.amap.api.col._3sl;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Network-location response of the protobuf service: status (1 = OK), the locations, the state,
 * address, POI status and control blocks, the semantics and the park info.
 */
public class ProtoLocationResponse {
    public int status;
    public final List<ProtoLocation> locations = new ArrayList<>();
    public ProtoState state;
    public ProtoAddress address;
    public ProtoPoiStatus poiStatus;
    public ProtoControl control;
    public final List<ProtoSemantics> semantics = new ArrayList<>();
    public ByteString parkInfo;

    public static ProtoLocationResponse parse(byte[] data) throws IOException {
        ProtoLocationResponse m = new ProtoLocationResponse();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.status = in.readInt32(); break;
                case 2: m.locations.add(ProtoLocation.parse(in.readByteArray())); break;
                case 3: m.state = ProtoState.parse(in.readByteArray()); break;
                case 4: m.address = ProtoAddress.parse(in.readByteArray()); break;
                case 5: m.poiStatus = ProtoPoiStatus.parse(in.readByteArray()); break;
                case 6: m.control = ProtoControl.parse(in.readByteArray()); break;
                case 7: m.semantics.add(ProtoSemantics.parse(in.readByteArray())); break;
                case 8: m.parkInfo = in.readBytes(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }

    public ProtoLocation getLocation(int index) {
        return locations.get(index);
    }

    public ProtoState getState() {
        return state;
    }

    public ProtoAddress getAddress() {
        return address;
    }

    public ProtoPoiStatus getPoiStatus() {
        return poiStatus;
    }

    public ProtoControl getControl() {
        return control;
    }
}
