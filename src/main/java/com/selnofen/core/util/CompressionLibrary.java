/*
 * Both public methods pass the bytes through the matching inflater stream into readAll, which
 * collects all of the output in memory. An IOException from a bad header or corrupt data becomes
 * unchecked.
 */
package com.selnofen.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates response bodies: gzip, and deflate (zlib) data. Data that does not inflate throws
 * an IllegalArgumentException.
 */
public final class CompressionLibrary {
    private CompressionLibrary() {}

    public static byte[] decompressGzipToByteArray(byte[] data) {
        try {
            // GZIPInputStream reads the gzip header in its constructor, so a bad header fails
            // here. A null array throws NullPointerException, which is not converted.
            return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * InflaterInputStream with its default Inflater expects the zlib header, so raw deflate data
     * without it does not inflate.
     */
    public static byte[] decompressToByteArray(byte[] data) {
        try {
            return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; the loop also stops on 0, which a blocking
            // read only returns for an empty buffer.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails, which also ends its internal inflater.
            in.close();
        }
    }
}
