package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A place of a semantics entry (block or area): id e, name f, longitude g, latitude h, category
 * ids i and extra confidence j.
 */
public class ProtoBlock {
    public String e = "", f = "", i = "";
    public double g, h;
    public int j;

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
            case 1: e = in.readString(); return true;
            case 2: f = in.readString(); return true;
            case 3: g = in.readDouble(); return true;
            case 4: h = in.readDouble(); return true;
            case 5: i = in.readString(); return true;
            case 6: j = in.readInt32(); return true;
            default: return false;
        }
    }
}
