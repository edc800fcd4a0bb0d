package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A place of a semantics entry (block or area): id, name, longitude, latitude, category
 * ids and extra confidence.
 */
public class ProtoBlock {
    public String id = "", name = "", categoryIds = "";
    public double lon, lat;
    public int extConfidence;

    public static ProtoBlock parse(byte[] data) throws IOException {
        return read(new ProtoBlock(), data);
    }

    static <T extends ProtoBlock> T read(T m, byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            if (!m.field(in, tag >>> 3)) {
                in.skipField(tag);
            }
        }
        return m;
    }

    boolean field(CodedInputStream in, int number) throws IOException {
        switch (number) {
            case 1: id = in.readString(); return true;
            case 2: name = in.readString(); return true;
            case 3: lon = in.readDouble(); return true;
            case 4: lat = in.readDouble(); return true;
            case 5: categoryIds = in.readString(); return true;
            case 6: extConfidence = in.readInt32(); return true;
            default: return false;
        }
    }
}
