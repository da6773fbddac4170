/*
 * Copies one stream into another through a 64 KB buffer, with an optional ProgressListener able to
 * stop the copy early.
 */
package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Copies until the input ends or the listener says stopped; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out, @N ProgressListener listener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // isStopped is checked before each read, so a stop takes effect between chunks; the chunk
        // already read is always written first, and out is never flushed here.
        while ((listener == null || !listener.isStopped()) && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
