/*
 * Tests DeferredAlarmDelivery and two helpers that carry related state. A ledger hands out attempt
 * tokens: token() gives the current one, and nextAttempt() supersedes it and returns a new one.
 * recordAlarm stores alarm ids under a token, and finish(success) returns the ids to dismiss. The
 * tests also check that EventJobInfo takes a token without changing the original, and that
 * EventActionContext scopes nest and follow a wrapped task to another thread.
 */
package com.company.product.services.event.core.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class AlarmLedgerTest {

    @Test
    void successDismissesTheAlarmsOfSupersededAttemptsOnly() {
        DeferredAlarmDelivery ledger = new DeferredAlarmDelivery(1L, "t1", true, true);
        // Alarm 10 is recorded under the first attempt, then nextAttempt supersedes it before
        // alarm 20 is recorded under the second.
        DeferredAlarmDelivery.Token first = ledger.token();
        ledger.recordAlarm(first, 10L);
        DeferredAlarmDelivery.Token second = ledger.nextAttempt();
        ledger.recordAlarm(second, 20L);

        assertEquals(DeferredAlarmDelivery.STATE.STALE, first.classify());
        assertEquals(DeferredAlarmDelivery.STATE.ACTIVE, second.classify());
        // The token comes from a different ledger (id 2), so recordAlarm refuses it and returns
        // false.
        assertFalse(ledger.recordAlarm(new DeferredAlarmDelivery(2L, "t1", true, true).token(), 99L));
        // Success returns only alarms from superseded attempts: 10 but not 20, which the final
        // attempt raised. A second finish returns nothing, so ids are handed out once.
        assertEquals(List.of(10L), ledger.finish(true));
        assertEquals(List.of(), ledger.finish(true));
        // After finish, the superseded token still records, but the final attempt's token is
        // refused.
        assertTrue(ledger.recordAlarm(first, 11L));
        assertFalse(ledger.recordAlarm(second, 21L));

        // close moves tokens to CLOSED, and a later degrade does not move them out of it.
        ledger.close();
        assertEquals(DeferredAlarmDelivery.STATE.CLOSED, second.classify());
        ledger.degrade();
        assertEquals(DeferredAlarmDelivery.STATE.CLOSED, first.classify());
    }

    @Test
    void failureOverflowAndDisabledDismissalDismissNothing() {
        DeferredAlarmDelivery failed = new DeferredAlarmDelivery(1L, "t1", true, true);
        failed.recordAlarm(failed.token(), 1L);
        failed.nextAttempt();
        // A failed finish dismisses nothing, even though alarm 1 belongs to a superseded attempt,
        // and the ledger then refuses further recording.
        assertEquals(List.of(), failed.finish(false));
        assertFalse(failed.recordAlarm(failed.token(), 2L));

        DeferredAlarmDelivery full = new DeferredAlarmDelivery(2L, "t1", true, true);
        DeferredAlarmDelivery.Token token = full.token();
        // The loop runs from 0 to the limit inclusive, so it records MAX_RECORDED_ALARMS + 1 ids,
        // one past the limit. This sets the overflow flag, and the overflowed ledger then
        // dismisses nothing on success.
        for (long id = 0; id <= DeferredAlarmDelivery.MAX_RECORDED_ALARMS; id++) {
            full.recordAlarm(token, id);
        }
        assertTrue(full.isOverflow());
        full.nextAttempt();
        assertEquals(List.of(), full.finish(true));

        // With the two-argument constructor, retries are still counted, yet finish(true) returns
        // no ids.
        DeferredAlarmDelivery plain = new DeferredAlarmDelivery(3L, "t1");
        plain.recordAlarm(plain.token(), 5L);
        plain.nextAttempt();
        assertTrue(plain.hasRetried());
        assertEquals(List.of(), plain.finish(true));
    }

    @Test
    void jobInfoTakesTheTokenAndKeepsTheUser() {
        DeferredAlarmDelivery.Token token = new DeferredAlarmDelivery(4L, "t1").token();
        EventJobInfo info = EventJobInfo.create(7L, "nightly").setInitiatedByUserId(3L);

        // withDeferredAlarmDelivery yields an info holding the token and keeps job id, schedule
        // name and initiating user. The assertNull below shows the original info is left without a
        // token.
        EventJobInfo withToken = info.withDeferredAlarmDelivery(token);

        assertSame(token, withToken.getDeferredAlarmDelivery());
        assertEquals(7L, withToken.getJobId());
        assertEquals("nightly", withToken.getJobScheduleName());
        assertEquals(3L, withToken.getInitiatedByUserId());
        assertNull(info.getDeferredAlarmDelivery());
    }

    @Test
    void actionScopesNestAndPropagateToOtherThreads() throws Exception {
        AtomicReference<Long> seen = new AtomicReference<>();
        Runnable task;
        // The inner scope for action 2 hides the outer one, so action 1 reads null until the inner
        // scope closes. Closing the outer scope then clears action 1 as well.
        try (EventActionContext.Scope outer = EventActionContext.enter(1L, 100L)) {
            try (EventActionContext.Scope inner = EventActionContext.enter(2L, 200L)) {
                assertEquals(200L, EventActionContext.actionExecutionIdFor(2L));
                assertNull(EventActionContext.actionExecutionIdFor(1L));
                // propagate captures the scopes open when it is called, so the task run later on a
                // new thread, after both scopes closed, still sees 200.
                task = EventActionContext.propagate(() -> seen.set(EventActionContext.actionExecutionIdFor(2L)));
            }
            assertEquals(100L, EventActionContext.actionExecutionIdFor(1L));
        }
        assertNull(EventActionContext.actionExecutionIdFor(1L));

        Thread thread = new Thread(task);
        thread.start();
        thread.join();
        assertEquals(200L, seen.get());
        // toVid prefixes the execution id, so 5 becomes "SR_ACTION_EXECUTION-5".
        assertEquals("SR_ACTION_EXECUTION-5", EventActionContext.toVid(5L));
    }
}
