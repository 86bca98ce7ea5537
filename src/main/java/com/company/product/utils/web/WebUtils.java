/*
 * Utilities for servlet responses: detecting a client disconnect in an exception chain, wrapping a
 * response stream so calls made from another thread run under the creating thread's security
 * context, and checking the native library path. The wrapper captures the context and thread id
 * when it is created. Each ranged write, flush and close compares the caller's thread id with that
 * stored id and swaps contexts only on a mismatch. The single-byte and whole-array writes route
 * through the ranged write, so the swap lives in one place for writes.
 */
package com.company.product.utils.web;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;

public class WebUtils {
    /**
     * Walks the cause chain of t and matches each class exactly, so subclasses of either exception
     * do not count; a null t yields false.
     */
    public static boolean wasAborted(Throwable t) {
        return ExceptionUtils.indexOfThrowable(t, ClientAbortException.class) != -1 ||
                ExceptionUtils.indexOfThrowable(t, AsyncRequestNotUsableException.class) != -1;
    }

    public static ServletOutputStream wrapResponseStreamToPreserveSecurityContext(ServletOutputStream stream) {
        // Captured on the creating thread, so the wrapper must be built there before the stream is
        // handed to another thread.
        SecurityContext initialContext = SecurityContextHolder.getContext();
        long threadId = Thread.currentThread().getId();
        // When used from another thread, the creating thread's security context is set for the duration of each call
        return new ServletOutputStream() {

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) throws IOException {
                // The cast keeps only the low eight bits of b, as the OutputStream contract
                // expects.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Restoring in finally puts the calling thread's own context back even when the
                // underlying write throws.
                if (threadId != Thread.currentThread().getId()) {
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        stream.write(b, off, len);
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    stream.write(b, off, len);
                }
            }

            @Override
            public void flush() throws IOException {
                if (threadId != Thread.currentThread().getId()) {
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        stream.flush();
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    stream.flush();
                }
            }

            @Override
            public void close() throws IOException {
                if (threadId != Thread.currentThread().getId()) {
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        stream.close();
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    stream.close();
                }
            }
        };
    }

    public static boolean isUsingApr() {
        String nativeLibraryPath = System.getProperty("java.library.path");
        // True only when the property is set, is non-empty and contains that path fragment,
        // ignoring case.
        return nativeLibraryPath != null && !nativeLibraryPath.isEmpty() && nativeLibraryPath.toLowerCase().contains("native/win32");
    }
}
