/*
 * Checks what AlerterImpl writes by capturing the "AlerterTest" and "AlerterTestExceptions"
 * loggers in a CapturingAppender. The appender is static and shared by all tests, so clear empties
 * its lines before each one. The tests cover level methods, localized messages, stacked prefixes,
 * exception routing, the line-splitting output stream and chunked dumps.
 */
package com.company.product.services.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.event.PlatformEventConstants;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AlerterLoggingTest {
    /**
     * Created once per class, so the loggers are configured a single time; captured lines survive
     * between tests, which is why clear runs first.
     */
    private static final CapturingAppender log = new CapturingAppender("AlerterTest", "AlerterTestExceptions");
    /**
     * The null second argument means no exception logger, so exceptions land with their stack
     * trace in "AlerterTest".
     */
    private final AlerterImpl alerter = new AlerterImpl("AlerterTest", null);

    @BeforeEach
    void clear() {
        log.lines.clear();
    }

    @Test
    void eachLevelWritesThroughItsLoggerAndL7MessagesAreLocalized() {
        // {0} placeholders are filled from the arguments, so "d {0}" with 1 is logged as "d 1".
        alerter.debug("d {0}", 1);
        alerter.info("i");
        alerter.warn("w {0}", "x");
        alerter.error("e");
        // The l7 methods take a message key and log its localized text; the expected lines show
        // the resolved English sentences.
        alerter.l7info("services.event.skipping.not.unique", "Disk");
        alerter.l7(PlatformEventConstants.SEVERITY.ERROR, null, "services.task.no.description");

        assertEquals(Arrays.asList("DEBUG AlerterTest: d 1", "INFO AlerterTest: i", "WARN AlerterTest: w x", "ERROR AlerterTest: e",
                "INFO AlerterTest: Event Disk is unique and already raised; skipping.", "ERROR AlerterTest: No task."), log.lines);
    }

    @Test
    void threadPrefixesStackAndAnItemPrefixIsRenderedOnce() {
        // Prefixes stack: after "[job]" and "[step]" only the top, "[step]", is shown. One reset
        // returns to "[job]", and a second leaves no prefix.
        alerter.setLogPrefix("[job]");
        alerter.setLogPrefix("[step]");
        alerter.info("one");
        alerter.resetLogPrefix();
        alerter.info("two");
        alerter.resetLogPrefix();
        // An item prefix renders as "[v1.Disk]". When the same prefix is also set for the logger,
        // line four shows it only once.
        alerter.info(Options.prefixedBy("v1", "Disk"), "three");
        alerter.setLogPrefix(Options.prefixedBy("v1", "Disk"));
        alerter.info(Options.prefixedBy("v1", "Disk"), "four");
        alerter.resetLogPrefix();

        assertEquals(Arrays.asList("INFO AlerterTest: [step] one", "INFO AlerterTest: [job] two",
                "INFO AlerterTest: [v1.Disk] three", "INFO AlerterTest: [v1.Disk] four"), log.lines);
        assertNull(alerter.getLogPrefix());
        // A null string prefix is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> alerter.setLogPrefix((String) null));
    }

    @Test
    void exceptionsGoToTheExceptionLoggerWhenThereIsOne() {
        Exception failure = new IllegalStateException("broken");
        // With no exception logger, the main logger gets the full stack trace, shown by its "\tat
        // " lines.
        alerter.error(failure);
        // With an exception logger, the main logger gets a one-line summary: simple class name,
        // message and an "at" location. The full trace goes to "AlerterTestExceptions", which is
        // why three lines are expected.
        new AlerterImpl("AlerterTest", "AlerterTestExceptions").warn(failure);

        assertTrue(log.lines.get(0).startsWith("ERROR AlerterTest: java.lang.IllegalStateException: broken"));
        assertTrue(log.lines.get(0).contains("\tat "));
        assertTrue(log.lines.get(1).startsWith("WARN AlerterTest: IllegalStateException: broken at "));
        assertTrue(log.lines.get(2).startsWith("WARN AlerterTestExceptions: java.lang.IllegalStateException: broken"));
    }

    @Test
    void theOutputStreamWritesEachLineAtItsLevel() throws Exception {
        // The stream splits on both \n and \r\n. The unterminated "third" is still logged, once
        // the stream is closed.
        try (OutputStream out = alerter.getOutputStream(PlatformEventConstants.SEVERITY.WARNING)) {
            out.write("first\nsecond\r\nthird".getBytes(StandardCharsets.UTF_8));
        }

        assertEquals(Arrays.asList("WARN AlerterTest: first", "WARN AlerterTest: second", "WARN AlerterTest: third"), log.lines);
    }

    @Test
    void logDumpSplitsIntoChunks() {
        List<Integer> values = IntStream.rangeClosed(1, 250).boxed().collect(Collectors.toList());

        // 250 values make three lines of up to 100 values each (1..100, 101..200, 201..250), each
        // tagged with its range and the total.
        LogDump.debugInChunks(alerter, "ids", values);

        assertEquals(3, log.lines.size());
        assertTrue(log.lines.get(0).startsWith("DEBUG AlerterTest: ids [1..100 of 250]: 1,2,"));
        assertTrue(log.lines.get(2).startsWith("DEBUG AlerterTest: ids [201..250 of 250]: 201,"));
        assertTrue(log.lines.get(2).endsWith(",250"));
    }
}
