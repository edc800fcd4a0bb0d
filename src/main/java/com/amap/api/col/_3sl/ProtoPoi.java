/*
 * Decodes the protobuf bytes of a place that has a floor: field 7 is read here as the floor, and
 * every other field number is passed on to ProtoBlock's handling.
 */
package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A place of a semantics entry with a floor (POI or building).
 */
public class ProtoPoi extends ProtoBlock {
    public String floor;

    public static ProtoPoi parse(byte[] data) throws IOException {
        ProtoPoi m = read(new ProtoPoi(), data);
        // A message without field 7 leaves floor null, so it is replaced with empty text.
        if (m.floor == null) {
            m.floor = "";
        }
        return m;
    }

    @Override
    boolean field(CodedInputStream in, int number) throws IOException {
        if (number == 7) {
            floor = in.readString();
            return true;
        }
        return super.field(in, number);
    }
}
