/*
 * Pumps one stream into another until the end of the input. readText uses copy to gather the rest
 * of a stream in memory and decode it as UTF-8. Neither method closes the streams.
 */
package com.cydevia.laguarmada;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies and reads whole streams.
 */
final class Streams {
    private Streams() {
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Writes only the n bytes just read. For example, 10000 bytes arrive as one chunk of 8192
        // and then one of 1808.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * The rest of the stream, as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return bytes.toString(StandardCharsets.UTF_8.name());
    }
}
