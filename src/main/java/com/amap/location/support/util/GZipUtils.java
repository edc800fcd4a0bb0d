/*
 * Compresses a byte array in memory into gzip format.
 */
package com.amap.location.support.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip compression of upload payloads.
 */
public final class GZipUtils {
    private GZipUtils() {}

    /** The gzip-compressed bytes of data. */
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream must close before toByteArray, because closing writes the remaining
        // compressed data and the gzip trailer; try-with-resources does that first.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
