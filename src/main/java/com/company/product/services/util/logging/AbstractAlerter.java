/*
 * Implements the Alerter logging methods on top of an SLF4J logger. Each line is built from a
 * MessageFormat pattern, a token localized through Lang.get, or a plain string. Every line passes
 * through applyPrefix, which combines a prefix rendered from Options, the top of a per-thread
 * prefix stack and optional user info. The stack is shared by all instances on a thread:
 * setLogPrefix pushes, replaceLogPrefix swaps the top and resetLogPrefix pops, so callers pair
 * each push with a reset. Exceptions go through logException, and subclasses supply resolveItemVid
 * and may override logGetUserInfo.
 */
package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.utils.Utils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;

public abstract class AbstractAlerter<E extends Enum> implements Alerter<E> {

    /**
     * When this is null, every logging method here does nothing, but getOutputStream still hands
     * it to the stream it builds.
     */
    protected Logger logger;
    /**
     * Optional. When set, it receives full stack traces while the main logger gets only a short
     * description.
     */
    private Logger exceptionLogger;

    /**
     * Thread level optional prefixes
     */
    private static final ThreadLocal<Stack<String>> defaultPrefix = new ThreadLocal<>();

    private static final String DEFAULT_USER_LOG_INFO = "";

    protected AbstractAlerter(Logger logger, @N Logger exceptionLogger) {
        this.logger = logger;
        this.exceptionLogger = exceptionLogger;
    }

    @Override
    public void l7(PlatformEventConstants.SEVERITY severity, Options options, String token, Object... arguments) {
        if (logger != null) {
            switch (severity) {
                case DEBUG:
                    logger.debug(applyPrefix(options, Lang.get(token, arguments)));
                    break;
                case WARNING:
                    logger.warn(applyPrefix(options, Lang.get(token, arguments)));
                    break;
                case ERROR:
                    logger.error(applyPrefix(options, Lang.get(token, arguments)));
                    break;
                default:
                    logger.info(applyPrefix(options, Lang.get(token, arguments)));
            }
        }
    }

    @Override
    public void debug(Options options, String message) {
        // Checking isDebugEnabled first skips prefix building and the user-info lookup when debug
        // output is off.
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(applyPrefix(options, message));
        }
    }

    @Override
    public void debug(Options options, String message, Object... arguments) {
        if (logger != null && logger.isDebugEnabled()) {
            // MessageFormat rules apply: debug("Loaded {0} items", 3) logs "Loaded 3 items". A
            // single quote starts a quoted section, so it must be doubled to appear. Numbers
            // follow the default locale, for example 1234 as 1,234 in an English locale.
            logger.debug(applyPrefix(options, MessageFormat.format(message, arguments)));
        }
    }

    @Override
    public void debug(String message) {
        // Null options leave only the thread prefix and user info to be applied.
        debug(null, message);
    }

    @Override
    public void debug(String message, Object... arguments) {
        debug(null, message, arguments);
    }

    @Override
    public void l7debug(String token, Object... arguments) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug(applyPrefix(null, Lang.get(token, arguments)));
        }
    }

    @Override
    public void warn(Options options, String message) {
        if (logger != null && logger.isWarnEnabled()) {
            logger.warn(applyPrefix(options, message));
        }
    }

    @Override
    public void warn(Options options, String message, Object... arguments) {
        if (logger != null && logger.isWarnEnabled()) {
            logger.warn(applyPrefix(options, MessageFormat.format(message, arguments)));
        }
    }

    @Override
    public void warn(String message) {
        warn(null, message);
    }

    @Override
    public void warn(Throwable throwable) {
        if (logger != null && logger.isErrorEnabled()) {
            // Logged at WARN through logException. A null throwable fails there when its stack
            // trace is printed.
            logException(Level.WARN, throwable, exceptionLogger, logger);
        }
    }

    @Override
    public void warn(String message, Object... arguments) {
        warn(null, message, arguments);
    }

    @Override
    public void l7warn(String token, Object... arguments) {
        if (logger != null && logger.isWarnEnabled()) {
            logger.warn(applyPrefix(null, Lang.get(token, arguments)));
        }
    }

    @Override
    public void l7warn(Options options, String token, Object... arguments) {
        if (logger != null && logger.isWarnEnabled()) {
            logger.warn(applyPrefix(options, Lang.get(token, arguments)));
        }
    }

    @Override
    public void info(Options options, String message) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(applyPrefix(options, message));
        }
    }

    @Override
    public void info(String message) {
        info(null, message);
    }

    @Override
    public void info(Throwable throwable) {
        if (logger != null && logger.isInfoEnabled()) {
            logException(Level.INFO, throwable, exceptionLogger, logger);
        }
    }

    @Override
    public void info(Options options, String message, Object... arguments) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(applyPrefix(options, MessageFormat.format(message, arguments)));
        }
    }

    @Override
    public void info(String message, Object... arguments) {
        info(null, message, arguments);
    }

    @Override
    public void l7info(String token, Object... arguments) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(applyPrefix(null, Lang.get(token, arguments)));
        }
    }

    @Override
    public void l7info(Options options, String token, Object... arguments) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(applyPrefix(options, Lang.get(token, arguments)));
        }
    }

    @Override
    public void error(Options options, String message) {
        if (logger != null && logger.isErrorEnabled()) {
            logger.error(applyPrefix(options, message));
        }
    }

    @Override
    public void error(Options options, String message, Object... arguments) {
        if (logger != null && logger.isErrorEnabled()) {
            logger.error(applyPrefix(options, MessageFormat.format(message, arguments)));
        }
    }

    @Override
    public void error(String message) {
        error(null, message);
    }

    @Override
    public void error(Throwable throwable) {
        if (logger != null && logger.isErrorEnabled()) {
            logException(Level.ERROR, throwable, exceptionLogger, logger);
        }
    }

    @Override
    public void error(String message, Object... arguments) {
        error(null, message, arguments);
    }

    @Override
    public void l7error(String token, Object... arguments) {
        if (logger != null && logger.isErrorEnabled()) {
            logger.error(applyPrefix(null, Lang.get(token, arguments)));
        }
    }

    @Override
    public void l7error(Options options, String token, Object... arguments) {
        if (logger != null && logger.isErrorEnabled()) {
            logger.error(applyPrefix(options, Lang.get(token, arguments)));
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    @Override
    public void setLogPrefix(String prefix) {
        if (prefix == null) {
            // Null is refused so the stack top is never null, which applyPrefix and getLogPrefix
            // would read as no prefix.
            throw new IllegalArgumentException("use resetLogPrefix instead of null");
        }
        
        // The stack is created lazily on a thread's first push, and each thread sees only its own
        // stack.
        synchronized (defaultPrefix) {
            if (defaultPrefix.get() == null) {
                defaultPrefix.set(new Stack<String>());
            }
            defaultPrefix.get().push(prefix);
        }        
    }

    @Override
    public void setLogPrefix(Options options) {
        if (options == null) {
            throw new IllegalArgumentException("use resetLogPrefix instead of null");
        }

        // Options without a prefix push nothing. A caller must then skip resetLogPrefix, or it
        // pops an entry pushed by an outer scope.
        if (options.hasPrefix()) {
            synchronized (defaultPrefix) {
                if (defaultPrefix.get() == null) {
                    defaultPrefix.set(new Stack<String>());
                }

                // Rendered with no thread prefix, so no part is dropped as a duplicate of the
                // current top.
                String newPrefix = renderPrefix(options, null);
                defaultPrefix.get().push(newPrefix);
            }
        }
    }

    @Override
    public void replaceLogPrefix(Options options) {
        // Does nothing on an empty stack; otherwise the top entry is replaced and the depth is
        // kept, so a later resetLogPrefix still matches. Options without a prefix push an empty
        // string. Null options throw after the pop, leaving the stack one entry shorter.
        final Stack<String> prefixStorage = defaultPrefix.get();

        if (prefixStorage == null || prefixStorage.isEmpty()) {
            return;
        }

        prefixStorage.pop();

        String newPrefix = renderPrefix(options, null);
        prefixStorage.push(newPrefix);
    }

    @Override
    public void resetLogPrefix() {
        // Extra calls on an empty stack are ignored, so unbalanced resets do not throw.
        final Stack<String> prefixStorage = defaultPrefix.get();

        if (prefixStorage == null || prefixStorage.isEmpty()) {
            return;
        }

        prefixStorage.pop();
    }

    @Override
    public String getLogPrefix() {
        final Stack<String> prefixStorage = defaultPrefix.get();

        return prefixStorage == null || prefixStorage.isEmpty() ? null : prefixStorage.peek();
    }

    @Override
    public OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity) {
        Level loggerSeverity;
        // Only the four named severities map to a Log4j level; any other value throws
        // FeatureNotSupportedException.
        switch (severity) {
            case DEBUG:
                loggerSeverity = Level.DEBUG;
                break;
            case INFO:
                loggerSeverity = Level.INFO;
                break;
            case WARNING:
                loggerSeverity = Level.WARN;
                break;
            case ERROR:
                loggerSeverity = Level.ERROR;
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        return new LogOutputStream(logger, loggerSeverity);
    }

    /**
     * Supplies the vid text that renderPrefix puts next to each target's name.
     */
    protected abstract String resolveItemVid(Object item);

    /**
     * Builds the line in three steps: the Options prefix, then the thread prefix in front of it,
     * then non-blank user info in front of everything. With thread top "[A]", an options prefix
     * rendering to "P" and message "m", the steps give "P m" and then "[A]P m". With no options
     * prefix the result is "[A] m". If P is dropped as a duplicate of "[A]", addPrefixToString
     * yields " m" and the line is again "[A] m".
     */
    protected String applyPrefix(@N Options options, String logStr) {
        final Stack<String> prefixStorage = defaultPrefix.get();

        String thisThreadPrefix = prefixStorage == null || prefixStorage.isEmpty() ? null : prefixStorage.peek();

        if (options != null) {
            logStr = addPrefixToString(options, logStr, thisThreadPrefix, true);
        }

        if (thisThreadPrefix != null) {
            if (options != null && options.hasPrefix()) {
                // No space is added here because addPrefixToString already put one between the
                // options prefix and the message.
                logStr = thisThreadPrefix + logStr;
            } else {
                logStr = thisThreadPrefix + " " + logStr;
            }
        }

        String logUserInfo = logGetUserInfo();

        logStr = !StringUtils.isBlank(logUserInfo) ? logUserInfo + " " + logStr : logStr;

        return logStr;
    }

    /**
     * Returns the source unchanged when the options carry no prefix. With addSeparator, a space
     * joins prefix and source even when the rendered prefix is empty.
     */
    private String addPrefixToString(Options options, String sourceString, @N String threadPrefix, boolean addSeparator) {
        if (options.hasPrefix()) {
            String prefix = renderPrefix(options, threadPrefix);
            return addSeparator ? prefix + " " + sourceString : prefix + sourceString;
        }

        return sourceString;
    }

    /**
     * Chooses one of three sources. With several targets, or a single Identifiable target, each
     * non-null target must be Identifiable or the cast throws ClassCastException; each gives its
     * own name and vid, and the parts are concatenated. A single non-Identifiable target takes its
     * name from getPrefixItemName and its vid from resolveItemVid. Without targets, the name and
     * vid come from the options, and a null name gives an empty prefix.
     */
    private String renderPrefix(Options options, @N String threadPrefix) {
        if (options.hasPrefix()) {
            String prefix = "";
            if (options.getPrefixTarget() != null) {
                Object[] prefixTarget = options.getPrefixTarget();
                if (prefixTarget.length > 1 || prefixTarget[0] instanceof Identifiable) {
                    for (Object target : prefixTarget) {
                        if (target != null) {
                            String name = ((Identifiable) target).getName();
                            String vid = resolveItemVid(target);

                            prefix += preventDuplicates(vid, name, threadPrefix);

                        }
                    }
                } else if (prefixTarget[0] != null) {
                    String name = options.getPrefixItemName();
                    String vid = resolveItemVid(prefixTarget[0]);

                    prefix = preventDuplicates(vid, name, threadPrefix);
                }
            } else {
                if (options.getPrefixItemName() != null) {
                    String name = options.getPrefixItemName();
                    String vid = options.getPrefixItemVid();

                    prefix = preventDuplicates(vid, name, threadPrefix);
                }
            }
            return prefix;
        } else {
            return "";
        }
    }

    private String preventDuplicates(String vid, String name, @N String threadPrefix) {
        // Formats vid and name with the alerter.prefix.way message. When the thread prefix already
        // contains that text, the part is dropped, so nested scopes for the same item do not
        // repeat it.
        String prefix = LangPlatformComponents.get("alerter.prefix.way", vid, renderNamePart(name));

        if (threadPrefix != null && threadPrefix.contains(prefix)) {
            prefix = "";
        }

        return prefix;
    }

    private String renderNamePart(String name) {
        return name;
    }

    /**
     * Without an exception logger, the full stack trace goes to the default logger. With one, the
     * default logger gets only the short description from Utils.getLogDescription and the
     * exception logger gets the stack trace, both at the given level.
     */
    protected static void logException(Level level, Throwable throwable, Logger exceptionLogger, Logger defaultLogger) {
        StringWriter out = new StringWriter();
        if (exceptionLogger == null) {
            throwable.printStackTrace(new PrintWriter(out));
            log(defaultLogger, level, out.toString());
        } else {
            String shortDescription = Utils.getLogDescription(throwable);
            log(defaultLogger, level, shortDescription);
            throwable.printStackTrace(new PrintWriter(out));
            log(exceptionLogger, level, out.toString());
        }
    }

    protected static void log(Logger targetLogger, Level level, String message) {
        // Log4j levels are shared constants, so reference comparison works here. FATAL, OFF, ALL
        // or custom levels throw FeatureNotSupportedException.
        if (Level.ERROR == level) {
            targetLogger.error(message);
        } else if (Level.WARN == level) {
            targetLogger.warn(message);
        } else if (Level.INFO == level) {
            targetLogger.info(message);
        } else if (Level.DEBUG == level) {
            targetLogger.debug(message);
        } else if (Level.TRACE == level) {
            targetLogger.trace(message);
        } else {
            throw new FeatureNotSupportedException();
        }
    }

    /**
     * Subclasses override this to put user details at the front of each line. A blank result adds
     * nothing, and any other result is followed by a space.
     */
    protected String logGetUserInfo() {
        return DEFAULT_USER_LOG_INFO;
    }
}
