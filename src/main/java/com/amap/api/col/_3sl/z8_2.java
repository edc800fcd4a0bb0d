package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Control block of the protobuf response: coordinate flag e and control type f.
 */
public class z8_2 {
    public boolean e;
    public String f = "";

    public static z8_2 A(byte[] data) throws IOException {
        z8_2 m = new z8_2();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.e = in.readBool(); break;
                case 2: m.f = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
