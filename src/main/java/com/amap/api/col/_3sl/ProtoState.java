/*
 * Decodes the response's state message from protobuf bytes, filling the member that matches each
 * tag's field number; unknown fields are skipped and later repeats overwrite earlier ones.
 */
package com.amap.api.col._3sl;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * State block of the protobuf response: retype, rdesc, resubtype, coord, scenario
 * confidence, Wi-Fi info and main cell.
 */
public class ProtoState {
    public int retype;
    public String rdesc = "";
    public int resubtype;
    public int coord;
    public int scenarioConfidence;
    /**
     * Stays null when field 6 is absent, unlike the string members, which start as empty text.
     */
    public ByteString wifiInfo;
    public String mainCell = "";

    public static ProtoState parse(byte[] data) throws IOException {
        ProtoState m = new ProtoState();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.retype = in.readInt32(); break;
                case 2: m.rdesc = in.readString(); break;
                case 3: m.resubtype = in.readInt32(); break;
                case 4: m.coord = in.readInt32(); break;
                case 5: m.scenarioConfidence = in.readInt32(); break;
                // Tag 50 is field 6 with wire type 2; its bytes are kept as a ByteString without
                // further decoding.
                case 6: m.wifiInfo = in.readBytes(); break;
                case 7: m.mainCell = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
