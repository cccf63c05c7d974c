/*
 * Encodes with the basic encoder, giving one line without breaks, and decodes with the MIME
 * decoder.
 */
package com.taltavia.tools;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 of RFC 2045 on java.util.Base64. Decoding skips white space and line breaks.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static void encode(byte[] data, int off, int len, Writer writer) throws IOException {
        // The slice is copied because encodeToString takes a whole array; an out-of-range off or
        // len makes arraycopy throw.
        byte[] part = new byte[len];
        System.arraycopy(data, off, part, 0, len);
        writer.write(encode(part));
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
