/*
 * Decodes one semantics entry from protobuf bytes in a single pass over its tags. Scalar fields
 * are read in place, while fields 6 to 9 are length-delimited sub-messages whose bytes go to
 * ProtoPoi.parse for poi and building, or to ProtoBlock.parse for block and area. Unknown fields
 * are skipped, and a field that appears twice keeps its last value.
 */
package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A semantics entry of the protobuf response: longitude, latitude, confidence, scenes,
 * scene code, and the POI, building, block and area it lies in.
 */
public class ProtoSemantics {
    public double lon, lat;
    public int confidence;
    public String scenes = "", scode = "";
    public ProtoPoi poi, building;
    public ProtoBlock block, area;

    public static ProtoSemantics parse(byte[] data) throws IOException {
        ProtoSemantics s = new ProtoSemantics();
        CodedInputStream in = CodedInputStream.newInstance(data);
        // readTag returns 0 at the end of the input, which ends the loop.
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                // Tag 9 is field 1 with wire type 1 (64-bit), the longitude; tag 17 is field 2,
                // the latitude.
                case 1: s.lon = in.readDouble(); break;
                case 2: s.lat = in.readDouble(); break;
                case 3: s.confidence = in.readInt32(); break;
                case 4: s.scenes = in.readString(); break;
                case 5: s.scode = in.readString(); break;
                case 6: s.poi = ProtoPoi.parse(in.readByteArray()); break;
                case 7: s.building = ProtoPoi.parse(in.readByteArray()); break;
                case 8: s.block = ProtoBlock.parse(in.readByteArray()); break;
                case 9: s.area = ProtoBlock.parse(in.readByteArray()); break;
                default: in.skipField(tag);
            }
        }
        return s;
    }

    /**
     * Null when the entry carried no field 6; the same holds for the other three getters with
     * fields 7, 8 and 9.
     */
    public ProtoPoi getPoi() {
        return poi;
    }

    public ProtoPoi getBuilding() {
        return building;
    }

    public ProtoBlock getBlock() {
        return block;
    }

    public ProtoBlock getArea() {
        return area;
    }
}
