package com.company.product.utils;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Copies the input to the output until the input ends or the listener says stop.
     */
    public static void copyStream(InputStream in, OutputStream out, @N ProgressListener listener) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // Stop is checked before each read of up to 64 KB; a stop leaves the output partial but
        // flushed. Neither stream is closed here.
        while ((listener == null || !listener.isStopped()) && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
