package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A place of a semantics entry with a floor k (POI or building).
 */
public class t9_2 extends i8_2 {
    public String k;

    public static t9_2 A(byte[] data) throws IOException {
        t9_2 m = read(new t9_2(), data);
        if (m.k == null) {
            m.k = "";
        }
        return m;
    }

    @Override
    boolean field(CodedInputStream in, int number) throws IOException {
        if (number == 7) {
            k = in.readString();
            return true;
        }
        return super.field(in, number);
    }
}
