package com.amap.api.col._3sl;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * One model part of the model server's reply: version, notModified true when the caller's version
 * is current, the setting string, the part name and its payload.
 */
public class ModelPart {
    public long version;
    public boolean notModified;
    public String setting = "";
    public String name = "";
    public ByteString payload = ByteString.EMPTY;

    public static ModelPart parse(byte[] data) throws IOException {
        ModelPart p = new ModelPart();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: p.version = in.readInt64(); break;
                case 2: p.notModified = in.readBool(); break;
                case 3: p.setting = in.readString(); break;
                case 4: p.name = in.readString(); break;
                case 5: p.payload = in.readBytes(); break;
                default: in.skipField(tag);
            }
        }
        return p;
    }
}
