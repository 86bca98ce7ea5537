/*
 * Tests the event service bean of the shared context: how events and alarms are saved and logged,
 * how they reach listeners, unique, silent and transient kinds, dismissing and clearing, job
 * information, lazy writes and alerters. Before each test every event is removed and the captured
 * log is cleared. After each test listeners are resumed and job info is reset until none is left.
 */
package com.company.product.services.event.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.TestItem;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.dto.EventActionContext;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.CapturingAppender;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The event service and the alerters of the program's context, on the program's database.
 */
class EventServiceTest {
    /**
     * Captures the Event logger's lines for the whole class; logged() keeps only lines for events
     * named test., so other events cannot disturb the order checks.
     */
    private static final CapturingAppender log = new CapturingAppender("Event");
    private EventServiceImpl events;
    private GenericResolver gr;
    private final List<String> heard = new ArrayList<>();

    /**
     * An inner class, so each handler adds to this test's heard list; one method takes the alarm
     * alone and the other takes the source too.
     */
    public class Listener {
        @EventListener
        public void onAlarm(TestEvents.Alarm alarm) {
            heard.add("instance " + alarm.toEnglishString());
        }

        @EventListener
        public void onAlarmFrom(Enum source, TestEvents.Alarm alarm) {
            heard.add("from " + source + " " + alarm.toEnglishString());
        }
    }

    @BeforeEach
    void clean() throws Exception {
        events = TestProgram.context().getBean(EventServiceImpl.class);
        gr = TestProgram.context().getBean(GenericResolver.class);
        // A cutoff one day ahead removes every stored event, so each count by name starts at zero.
        events.removeOlderThan(DateTime.now().plusDays(1));
        log.lines.clear();
    }

    @AfterEach
    void reset() {
        events.resumeListeners();
        // resetJobInfo is repeated until getJobInfo is null, since a test may leave more than one
        // job info set.
        while (events.getJobInfo() != null) {
            events.resetJobInfo();
        }
    }

    private static List<String> logged() {
        return log.lines.stream().filter(line -> line.contains(" Event: test.")).collect(Collectors.toList());
    }

    private List<Event> saved(String name) {
        return gr.getMultipleByAttribute(Event.class, null, "name", name);
    }

    @Test
    void eventsAndAlarmsAreSavedLoggedAndDispatched() throws Exception {
        // Registers four handlers: the two instance methods, one for the alarm class and one for
        // Event.
        Listener listener = new Listener();
        events.addListenersForInstance(listener);
        events.on(TestEvents.Alarm.class, (type, source, event) -> heard.add("class " + ((Event) event).getName()));
        events.on(Event.class, (type, source, event) -> heard.add("raw " + (event == null ? null : ((Event) event).getSeverity())));
        try {
            TestEvents.Alarm alarm = new TestEvents.Alarm("disk full", 4L, 9L);
            alarm.setRelatedVids("vm-1", "vm-2");
            Event warning = events.alarmWarning(TestEvents.Source.OTHER, alarm);
            Event info = events.alarmInfo(TestEvents.Source.TESTS, new TestEvents.Alarm("ok", null, null));
            Event plain = events.eventError(TestEvents.Source.TESTS, new TestEvents.Alarm("broke", null, null));

            Event stored = gr.get(Event.class, warning.getId());
            assertEquals(PlatformEventConstants.TYPE.ALARM, stored.getType());
            assertEquals(PlatformEventConstants.SEVERITY.WARNING, stored.getSeverity());
            assertFalse(stored.getDismissed());
            // The source is stored as its enum ordinal.
            assertEquals(TestEvents.Source.OTHER.ordinal(), stored.getSource());
            assertEquals("test.alarm", stored.getName());
            assertEquals("alarm disk full", stored.getDescription());
            assertEquals(4L, stored.getlParam());
            assertEquals(9L, stored.getrParam());
            assertEquals("vm-2", stored.getRelatedVid2());
            // An INFO alarm is saved already dismissed.
            assertTrue(gr.get(Event.class, info.getId()).getDismissed());
            assertEquals(PlatformEventConstants.TYPE.EVENT, gr.get(Event.class, plain.getId()).getType());

            // Each raise logs its level, name and description in raise order, and the warning
            // alarm adds a Notification line.
            assertEquals(List.of("WARN Event: test.alarm: alarm disk full", "INFO Event: test.alarm: alarm ok",
                    "ERROR Event: test.alarm: alarm broke"), logged());
            assertTrue(log.lines.contains("INFO Event: Notification: test.alarm (WARNING) "));
            assertTrue(heard.contains("instance alarm disk full"));
            assertTrue(heard.contains("class test.alarm"));
            assertTrue(heard.contains("raw WARNING"));
            assertTrue(heard.contains("from OTHER alarm disk full"));
            // The count fixes how many dispatches the three raised events make across the four
            // handlers; a new handler or event changes it.
            assertEquals(12, heard.size());
            // A listener parameter that is not an event type makes registration fail.
            assertThrows(IllegalArgumentException.class, () -> events.addListenersForInstance(new Object() {
                @EventListener
                public void on(String text) {
                }
            }));

            heard.clear();
            // While listeners are suspended, the alarm is still saved and returned, but no handler
            // runs.
            events.suspendListeners();
            assertNotNull(events.alarmError(TestEvents.Source.TESTS, new TestEvents.Alarm("quiet", null, null)));
            assertTrue(heard.isEmpty());
        } finally {
            // Removing the listener in finally keeps it from hearing events of later tests.
            events.removeListenersFromInstance(listener);
            events.resumeListeners();
        }
    }

    @Test
    void uniqueSilentTransientAndWrongSeverity() throws Exception {
        // A second UniqueAlarm with the same name and parameters adds no row and logs no line.
        assertNotNull(events.alarmWarning(TestEvents.Source.TESTS, new TestEvents.UniqueAlarm("a", 1L, 2L)));
        events.alarmWarning(TestEvents.Source.TESTS, new TestEvents.UniqueAlarm("b", 1L, 2L));
        assertEquals(1, saved("test.unique").size());

        // A SilentEvent is saved without a log line; a TransientEvent is logged, not saved, and
        // the call returns null.
        events.eventInfo(TestEvents.Source.TESTS, new TestEvents.SilentEvent());
        assertEquals(1, saved("test.silent").size());
        assertNull(events.eventInfo(TestEvents.Source.TESTS, new TestEvents.TransientEvent()));
        assertEquals(0, saved("test.transient").size());
        assertEquals(List.of("WARN Event: test.unique: alarm a", "INFO Event: test.transient: transient"), logged());

        // A SilentEvent cannot be raised as a warning, and a null source is refused.
        assertThrows(IllegalArgumentException.class, () -> events.eventWarning(TestEvents.Source.TESTS, new TestEvents.SilentEvent()));
        assertThrows(IllegalArgumentException.class, () -> events.eventInfo(null, new TestEvents.SilentEvent()));
    }

    @Test
    void alarmsAreDismissedClearedFoundAndRemoved() throws Exception {
        TestItem item = gr.save(TestItem.of("host", "events", 1));
        // The item's id and type uuid are the two parameters that link the first and third alarms
        // to the item.
        HasTypeId type = events.resolveType(item);
        Event first = events.alarmError(TestEvents.Source.TESTS, new TestEvents.Alarm("one", item.getId(), type.getTypeUuid()));
        Event second = events.alarmError(TestEvents.Source.TESTS, new TestEvents.Alarm("two", 5L, 6L));

        assertTrue(events.existNotDismissed(TestEvents.Alarm.class));
        assertTrue(events.existNotDismissed(5L, 6L, TestEvents.Alarm.class));
        // Parameters are matched in order, so 6, 5 does not find the alarm raised with 5, 6.
        assertFalse(events.existNotDismissed(6L, 5L, TestEvents.Alarm.class));
        assertEquals(first.getId(), events.getLastEventFor(item, TestEvents.Alarm.class).getId());
        assertEquals(second.getId(), events.getLastEvent(TestEvents.Alarm.class).getId());

        // clearAlarmsForItem dismisses the item's alarms both outside a transaction and inside
        // gr.write.
        events.clearAlarmsForItem(item);
        assertTrue(gr.get(Event.class, first.getId()).getDismissed());
        Event third = events.alarmError(TestEvents.Source.TESTS, new TestEvents.Alarm("three", item.getId(), type.getTypeUuid()));
        gr.write(() -> events.clearAlarmsForItem(item));
        assertTrue(gr.get(Event.class, third.getId()).getDismissed());
        events.dismissAlarm(second);
        assertFalse(events.existNotDismissed(TestEvents.Alarm.class));
        // This update touches only open alarms, and none is left, but the dismissed rows still
        // exist.
        events.updateTitleAndDescriptionNotDismissed(TestEvents.Alarm.class, "None", "open");
        assertTrue(events.exist(TestEvents.Alarm.class));

        // This reopens second, so the later NotDismissed update reaches it and overwrites the
        // title with Open; updated keeps the values read before that.
        events.updateTitleAndDescriptionAndResetDismissed(second, "Title", "again");
        events.updateProgressAndDescription(second, 50, "half");
        Event updated = gr.get(Event.class, second.getId());
        assertEquals("Title", updated.getTitle());
        events.updateTitleAndDescriptionNotDismissed(TestEvents.Alarm.class, "Open", "still open");
        assertEquals("Open", gr.get(Event.class, second.getId()).getTitle());
        assertEquals(50, updated.getProgress());
        assertEquals("half", updated.getDescription());
        assertFalse(updated.getDismissed());

        events.dismissAlarmsWithName(TestEvents.Alarm.class);
        assertFalse(events.existNotDismissed(TestEvents.Alarm.class));
        events.removeAlarmsWithName(TestEvents.Alarm.class);
        assertFalse(events.exist(TestEvents.Alarm.class));
    }

    @Test
    void jobInfoIsCarriedIntoEventsAndJobAlarmsToggle() throws Exception {
        // Job 77 runs as execution 700, and the scope adds action 42, which ends up in
        // relatedVid5.
        events.setJobInfo(EventJobInfo.create(77L, 700L));
        TestEvents.Alarm alarm = new TestEvents.Alarm("in job", null, null);
        Event event;
        // try-with-resources closes the scope before resetJobInfo, so later events carry neither
        // the scope nor the job.
        try (EventActionContext.Scope ignored = EventActionContext.enter(700L, 42L)) {
            event = events.alarmWarning(TestEvents.Source.TESTS, alarm);
        }
        events.resetJobInfo();

        assertEquals(77L, alarm.getJobInfo().getJobId());
        Event stored = gr.get(Event.class, event.getId());
        assertEquals(77L, stored.getJobId());
        assertEquals(700L, stored.getJobExecutionId());
        assertEquals("SR_ACTION_EXECUTION-42", stored.getRelatedVid5());
        assertNull(events.alarmWarning(TestEvents.Source.TESTS, new TestEvents.Alarm("no job", null, null)).getJobId());

        // Hides the alarms of job 77.
        events.toggleJobAlarms(true, 77L);
        assertTrue(gr.get(Event.class, event.getId()).getHidden());
        // A cutoff one minute ahead removes at least the job alarm and the no-job alarm.
        assertTrue(events.removeOlderThan(DateTime.now().plusMinutes(1)) >= 2);
    }

    @Test
    void lazyAlarmsWriteInTheCallersTransactionAndTheOthersInTheirOwn() {
        // The lazy alarm joins the caller's transaction and is rolled back with it, while the
        // eager one commits in its own, so only eager remains.
        assertThrows(IllegalStateException.class, () -> gr.write(() -> {
            events.alarmErrorLazy(TestEvents.Source.TESTS, new TestEvents.Alarm("lazy", null, null));
            events.alarmError(TestEvents.Source.TESTS, new TestEvents.Alarm("eager", null, null));
            throw new IllegalStateException("roll back");
        }));

        List<Event> kept = saved("test.alarm");
        assertEquals(1, kept.size());
        assertEquals("alarm eager", kept.get(0).getDescription());
    }

    @Test
    void theAlertersRaiseThroughTheEventService() throws Exception {
        // The alarm raised through the alerter is read back from the database and counts as open
        // for the alerter.
        Alerter alerter = TestProgram.context().getBean("AlerterScheduling", Alerter.class);

        Event event = alerter.alarmWarning(TestEvents.Source.TESTS, new TestEvents.Alarm("from alerter", null, null));

        assertEquals("alarm from alerter", gr.get(Event.class, event.getId()).getDescription());
        assertTrue(alerter.existNotDismissed(TestEvents.Alarm.class));
    }
}
