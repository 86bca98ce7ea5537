package com.company.product.services.util.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Safe helpers for logging large collections/values without blowing up log volume.
 *
 * Intended to be used only when debug logging is enabled.
 */
public final class LogDump {

    public static final int CHUNK_SIZE = 100;

    private LogDump() {
    }

    /**
     * A null alerter, or one without an slf4j logger, counts as debug disabled, so callers need no
     * null check.
     */
    public static boolean isDebugEnabled(Alerter alerter) {
        Logger logger = alerter == null ? null : alerter.getLogger();
        return logger != null && logger.isDebugEnabled();
    }

    /**
     * Logs collection in chunks (CHUNK_SIZE items per line).
     * Safe: does nothing unless debug is enabled.
     */
    public static void debugInChunks(Alerter alerter, String what, Collection<?> values) {
        debugInChunks(alerter, what, values, CHUNK_SIZE);
    }

    /**
     * A chunk size of zero or less falls back to CHUNK_SIZE. For example 250 values at size 100
     * give lines "[1..100 of 250]", "[101..200 of 250]" and "[201..250 of 250]".
     */
    public static void debugInChunks(Alerter alerter, String what, Collection<?> values, int chunkSize) {
        if (!isDebugEnabled(alerter)) {
            return;
        }
        if (values == null || values.isEmpty()) {
            return;
        }
        int total = values.size();
        int size = chunkSize > 0 ? chunkSize : CHUNK_SIZE;
        List<Object> buf = new ArrayList<>(size);
        int offset = 0;
        for (Object v : values) {
            buf.add(v);
            if (buf.size() >= size) {
                alerter.debug(chunkLine(what, offset, total, buf));
                offset += buf.size();
                buf.clear();
            }
        }
        // Flushes the final partial chunk; when the total is an exact multiple of the size, the
        // buffer is already empty here.
        if (!buf.isEmpty()) {
            alerter.debug(chunkLine(what, offset, total, buf));
        }
    }

    private static String chunkLine(String what, int offset, int total, List<Object> chunk) {
        // The range is 1-based and inclusive: offset 100 with 50 items prints "101..150".
        return what + " [" + (offset + 1) + ".." + (offset + chunk.size()) + " of " + total + "]: " + StringUtils.join(chunk, ",");
    }
}
