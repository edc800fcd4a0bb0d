package com.amap.api.col._3sl;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * A FlatBuffers table read at position a of buffer b; the reading is flatbuffers-java's.
 */
public class q9_2 extends Table {
    /** The table's position in b. */
    protected int a;
    protected ByteBuffer b;

    public q9_2(int i) {
    }

    /** The field's offset from the table, 0 when the field is absent. */
    protected int d(int vtableOffset) {
        __reset(a, b);
        return __offset(vtableOffset);
    }

    /** The string whose offset is stored at absOffset. */
    protected String f(int absOffset) {
        __reset(a, b);
        return __string(absOffset);
    }

    /** The vector field as a ByteBuffer, or null when absent. */
    protected ByteBuffer i(int vtableOffset, int elemSize) {
        __reset(a, b);
        return __vector_as_bytebuffer(vtableOffset, elemSize);
    }
}
