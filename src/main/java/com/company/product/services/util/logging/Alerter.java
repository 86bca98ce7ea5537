package com.company.product.services.util.logging;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.EventGenerator;

import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Logger that also acts as a platform event generator.
 */
public interface Alerter<E extends Enum> extends EventGenerator<E> {
    /**
     * Single entry point taking an explicit severity; the other level methods cover the same
     * ground with a fixed level.
     */
    void l7(PlatformEventConstants.SEVERITY severity, Options options, String messageOrKey, Object... args);

    void debug(Options options, String msg);

    void debug(String messageOrKey);

    /**
     * When the options carry a prefix, it is placed before the formatted message.
     */
    void debug(Options options, String messageOrKey, Object... args);

    void debug(String messageOrKey, Object... args);

    /**
     * same as {@link #debug(String, Object...)}, just almost all prefix with l7 letters. It is handy for search
     * console errors in logs. Just search l7. Warning - search is case-sensitive.
     */
    void l7debug(String messageOrKey, Object... args);

    void warn(Options options, String msg);

    void warn(String messageOrKey);

    void warn(Throwable t);

    void warn(Options options, String messageOrKey, Object... args);

    void warn(String messageOrKey, Object... args);

    /**
     * like {@link #warn(String, Object...)}, but at the beginning on message adding "l7", like so: "l7: message ".
     * <p>
     * with this prefix (actually postfix) it is easier to search in log files (by logstash for instance) for errors.
     */
    void l7warn(String messageOrKey, Object... args);

    void l7warn(Options options, String messageOrKey, Object... args);

    void info(Options options, String msg);

    void info(String messageOrKey);

    void info(Throwable t);

    void info(Options options, String messageOrKey, Object... args);

    void info(String messageOrKey, Object... args);

    void l7info(String messageOrKey, Object... args);

    void l7info(Options options, String messageOrKey, Object... args);

    void error(Options options, String msg);

    void error(String messageOrKey);

    void error(Throwable t);

    void error(Options options, String messageOrKey, Object... args);

    void error(String messageOrKey, Object... args);

    /**
     * like {@link #error(String, Object...)}, but at the beginning on message adding "l7", like so: "l7: message ".
     * <p>
     * with this prefix (actually postfix) it is easier to search in log files (by logstash for instance) for errors.
     */
    void l7error(String messageOrKey, Object... args);

    void l7error(Options options, String messageOrKey, Object... args);

    Logger getLogger();

    /**
     * Separate logger from getLogger, so exceptions can be routed apart from ordinary messages.
     */
    Logger getExceptionLogger();

    /**
     * Make Alerter print extra log message prefix. For instance log prefix is "file=import.csv" and message "Record
     * imported" - final message will be "[file=import.csv] Record imported".
     *
     * @param logPrefix log prefix
     */
    void setLogPrefix(String logPrefix);

    /**
     * Makes alerter to make descriptive prefixes using passed {@link Object}s using them like that:
     *
     * <pre>
     *     o instanceof Identifiable ? "object @" + labelKey + o.getId() : "object @" + labelKey + o.toString()
     * </pre>
     *
     * For instance passed two objects (ids=1,2; labelKey=vesselId) it will produce something like this:
     * "[vesselId.1.vesselId.2] message".
     *
     * @param options options holding objects to make log's prefix from
     */
    void setLogPrefix(Options options);

    /**
     * Unlike setLogPrefix, this replaces any prefix already set rather than building on it.
     */
    void replaceLogPrefix(Options options);

    void resetLogPrefix();

    String getLogPrefix();

    /**
     * Stream view of this alerter at the given severity, for code that only writes to an
     * OutputStream.
     */
    OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity);
}
