/*
 * Builds the protobuf body of an APS request by hand. Each Wi-Fi, cell or beacon is encoded as its
 * own sub-message and appended at once to a shared buffer as a length-delimited field, and
 * toByteArray puts the version field in front of that buffer. Entries therefore keep the order
 * they were added in, and toByteArray can be called again after more adds.
 */
package com.autonavi.aps.protocol.aps.request.model.a;

import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An APS location request: the Wi-Fi access points and cells seen. Fields by number: 1 version,
 * 2 Wi-Fi (1 mac, 2 rssi, 3 age ms, 4 connected), 3 cells (1 key mcc_mnc_lac_cid, 2 signal,
 * 3 age ms), 4 iBeacons of a high-accuracy request (1 key uuid_major_minor, 2 rssi).
 */
public class ApsRequest {
    public final String version;
    /**
     * Holds only the encoded entries and never the version, so the version can lead the body
     * whatever order the entries were added in.
     */
    private final ByteArrayOutputStream entries = new ByteArrayOutputStream();

    public ApsRequest(String version) {
        this.version = version;
    }

    public void addWifi(long mac, int rssi, long ageMs, boolean connected) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buf);
        out.writeInt64(1, mac);
        out.writeSInt32(2, rssi);
        out.writeInt64(3, ageMs);
        out.writeBool(4, connected);
        add(2, out, buf);
    }

    public void addCell(String key, int signal, long ageMs) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buf);
        out.writeString(1, key);
        out.writeSInt32(2, signal);
        out.writeInt64(3, ageMs);
        add(3, out, buf);
    }

    public void addBeacon(String key, int rssi) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(buf);
        out.writeString(1, key);
        out.writeSInt32(2, rssi);
        add(4, out, buf);
    }

    /**
     * The entry's stream is flushed first, because CodedOutputStream buffers its output and buf
     * could otherwise be short or empty; the new stream over entries is flushed for the same
     * reason.
     */
    private void add(int field, CodedOutputStream entry, ByteArrayOutputStream buf) throws IOException {
        entry.flush();
        CodedOutputStream out = CodedOutputStream.newInstance(entries);
        out.writeByteArray(field, buf.toByteArray());
        out.flush();
    }

    /**
     * Rethrows an IOException unchecked so that callers need not declare it.
     */
    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            CodedOutputStream out = CodedOutputStream.newInstance(buf);
            out.writeString(1, version);
            out.flush();
            entries.writeTo(buf);
            return buf.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
