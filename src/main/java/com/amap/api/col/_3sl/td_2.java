package com.amap.api.col._3sl;

/**
 * A bytes field of the protobuf messages.
 */
public class td_2 {
    public final byte[] bytes;

    public td_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public byte[] g() {
        return bytes.clone();
    }
}
