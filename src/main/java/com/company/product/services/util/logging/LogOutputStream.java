/*
 * Buffers bytes until a newline, then logs the buffered line as one message through the shared
 * alerter log helper at the stream's level.
 */
package com.company.product.services.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

/**
 * Writes each line written to it to the logger at the level.
 */
public class LogOutputStream extends OutputStream {
    private final Logger logger;
    private final Level level;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LogOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        // A newline ends the message and a carriage return is dropped, so a \r\n line end gives
        // the same message as \n.
        if (b == '\n') {
            flushLine();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        flushLine();
    }

    @Override
    public void close() {
        // Closing only logs a pending partial line; the logger itself stays open.
        flush();
    }

    private void flushLine() {
        // An empty buffer logs nothing, so blank lines and a flush right after a newline add no
        // empty entries.
        if (line.size() == 0) {
            return;
        }
        // Bytes are decoded as UTF-8 only once the line is complete, so a multi-byte character
        // split across writes stays whole.
        String message = line.toString(StandardCharsets.UTF_8);
        line.reset();
        AbstractAlerter.log(logger, level, message);
    }
}
