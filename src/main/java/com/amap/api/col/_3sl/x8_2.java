package com.amap.api.col._3sl;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * The FlatBuffers builder under the short names the records use; the work is flatbuffers-java's.
 */
public class x8_2 extends FlatBufferBuilder {

    /** createString */
    public int u(String s) {
        return createString(s);
    }

    /** startTable */
    public void Y(int numFields) {
        startTable(numFields);
    }

    /** addByte */
    public void e(int slot, byte value, int def) {
        addByte(slot, value, def);
    }

    /** addOffset */
    public void o(int slot, int offset, int def) {
        addOffset(slot, offset, def);
    }

    /** addLong */
    public void l(int slot, long value, long def) {
        addLong(slot, value, def);
    }

    /** endTable */
    public int A() {
        return endTable();
    }

    /** finish */
    public void C(int root) {
        finish(root);
    }

    /** sizedByteArray */
    public byte[] V() {
        return sizedByteArray();
    }
}
