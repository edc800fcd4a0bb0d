package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * One model part of the model server's reply: version i, h true when the caller's version is
 * current (not modified), the setting string l, the part name m and its payload n.
 */
public class ModelPart {
    public long i;
    public boolean h;
    public String l = "";
    public String m = "";
    public Payload n = new Payload(new byte[0]);

    public static ModelPart parse(byte[] data) throws IOException {
        ModelPart p = new ModelPart();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: p.i = in.readInt64(); break;
                case 2: p.h = in.readBool(); break;
                case 3: p.l = in.readString(); break;
                case 4: p.m = in.readString(); break;
                case 5: p.n = new Payload(in.readByteArray()); break;
                default: in.skipField(tag);
            }
        }
        return p;
    }

    /** The part's bytes. */
    public static class Payload {
        private final byte[] data;

        public Payload(byte[] data) {
            this.data = data;
        }

        public byte[] g() {
            return data;
        }
    }
}
