/*
 * A Log4j 2 appender for tests that attaches itself to each named logger at DEBUG, with additivity
 * off. It stores every event as "LEVEL logger: message" in a public list the tests read and clear.
 */
package com.company.product.services.util.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Keeps the lines logged to the named loggers as "LEVEL logger: message".
 */
public class CapturingAppender extends AbstractAppender {
    /**
     * A copy-on-write list lets events appended from other threads land while a test reads the
     * list.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public CapturingAppender(String... loggerNames) {
        // No filter and no layout, since append formats the line itself; the true flag makes the
        // appender ignore exceptions.
        super("capture", null, null, true, Property.EMPTY_ARRAY);
        // The appender is started before it is attached, so it accepts events from the moment
        // loggers reach it.
        start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (String name : loggerNames) {
            // Additivity is off, so these events do not also reach the parent loggers' appenders.
            LoggerConfig config = new LoggerConfig(name, Level.DEBUG, false);
            config.addAppender(this, Level.DEBUG, null);
            context.getConfiguration().addLogger(name, config);
        }
        // Existing Logger instances pick up the new configurations only after updateLoggers.
        context.updateLoggers();
    }

    @Override
    public void append(LogEvent event) {
        // The message is formatted here, so the lines hold the final text with all placeholders
        // filled.
        lines.add(event.getLevel() + " " + event.getLoggerName() + ": " + event.getMessage().getFormattedMessage());
    }
}
