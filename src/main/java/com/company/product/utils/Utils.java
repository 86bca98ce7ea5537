package com.company.product.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    public static String getStacktrace(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The throwable's class and message, followed by those of its causes.
     */
    public static String getDescription(Throwable throwable) {
        StringBuilder description = new StringBuilder();
        // Walks the cause chain, ending at a throwable that is its own cause. Output looks like
        // "RuntimeException: x <- IOException: y".
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (description.length() > 0) {
                description.append(" <- ");
            }
            description.append(t.getClass().getSimpleName());
            if (t.getMessage() != null) {
                description.append(": ").append(t.getMessage());
            }
        }
        return description.toString();
    }

    /**
     * The description and the place the throwable was thrown from, for one log line.
     */
    public static String getLogDescription(Throwable throwable) {
        StackTraceElement[] trace = throwable.getStackTrace();
        // trace[0] is where the outermost throwable was thrown, not its root cause. An empty trace
        // gives the description alone.
        return trace.length == 0 ? getDescription(throwable) : getDescription(throwable) + " at " + trace[0];
    }

    public static byte[] readFile(InputStream stream) throws IOException {
        // Closes the stream given by the caller.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    public static void sleepPeacefully(long millis) {
        try {
            // Callers cannot tell an interrupted sleep from a full one.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // the sleep just ends early
        }
    }

    public static void interruptPeacefully(Thread thread) {
        try {
            // Throwable covers SecurityException and anything else interrupt may throw.
            thread.interrupt();
        } catch (Throwable t) {
            // nothing to do: the thread is gone or not ours
        }
    }
}
