package com.company.product.services.event.core.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-step ledger of alarms recorded across the step's attempts. When the step finishes successfully
 * with dismissal enabled, the alarms recorded for superseded attempts are returned for dismissal.
 * Producers capture a {@link Token} (ledger and attempt) and classify it against the ledger's state.
 */
public final class DeferredAlarmDelivery {

    /**
     * Classification of a token's attempt against the ledger's current attempt and status.
     */
    public enum STATE {
        /** Current attempt on an open, non-degraded ledger. */
        ACTIVE,
        /** A newer attempt has started. */
        STALE,
        /** Ledger degraded, or current attempt on a closed ledger. */
        CLOSED
    }

    /** Cap on recorded alarms; beyond it the ledger is dropped and nothing is dismissed. */
    static final int MAX_RECORDED_ALARMS = 10000;

    /**
     * Ledger keyed by step; attempt starts at 1, and every nextAttempt() makes earlier tokens
     * STALE.
     */
    private final long stepId;
    private final String tenantId;
    private final boolean deferDelivery;
    private final boolean dismissRetried;
    private final AtomicInteger attempt = new AtomicInteger(1);
    private volatile boolean closed;
    private volatile boolean degraded;

    private volatile boolean supersedePending;

    private volatile EventJobInfo frame;

    /**
     * Guarded by this object's monitor, along with recordedAlarms, overflow, finished and
     * dismissDecided.
     */
    private final Map<Integer, List<Long>> alarmsByAttempt = new HashMap<>();
    private int recordedAlarms;
    private boolean overflow;

    private boolean finished;
    private boolean dismissDecided;
    /** Attempt number captured at finish(); alarms recorded afterwards are judged against it. */
    private int lastAttempt;

    public DeferredAlarmDelivery(long stepId, String tenantId) {
        this(stepId, tenantId, true, false);
    }

    public DeferredAlarmDelivery(long stepId, String tenantId, boolean deferDelivery, boolean dismissRetried) {
        this.stepId = stepId;
        this.tenantId = tenantId;
        this.deferDelivery = deferDelivery;
        this.dismissRetried = dismissRetried;
    }

    public long getStepId() {
        return stepId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isDeferDelivery() {
        return deferDelivery;
    }

    public boolean isDismissRetried() {
        return dismissRetried;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isDegraded() {
        return degraded;
    }

    public boolean isSupersedePending() {
        return supersedePending;
    }

    public void setSupersedePending(boolean supersedePending) {
        this.supersedePending = supersedePending;
    }

    public EventJobInfo getFrame() {
        return frame;
    }

    public void setFrame(EventJobInfo frame) {
        this.frame = frame;
    }

    /**
     * Token for the current attempt.
     */
    public Token token() {
        return new Token(this, attempt.get());
    }

    /**
     * Advance to the next attempt and return its token.
     */
    public Token nextAttempt() {
        // Earlier tokens stay valid, but from here on they classify as STALE and their alarms
        // count as superseded.
        return new Token(this, attempt.incrementAndGet());
    }

    /**
     * True once the step has been driven through a second or later attempt.
     */
    public boolean hasRetried() {
        return attempt.get() > 1;
    }

    /**
     * Mark the step terminal.
     */
    public void close() {
        closed = true;
    }

    /**
     * Mark the ledger degraded: nothing is dismissed afterwards and tokens classify as {@link STATE#CLOSED}.
     */
    public void degrade() {
        degraded = true;
    }

    /**
     * Record the alarm under the token's attempt, if the token belongs to this ledger and dismissal is
     * enabled. Once {@link #finish} has run, returns whether the late alarm belongs to a superseded attempt
     * of a step whose earlier alarms were dismissed; otherwise returns {@code false}.
     */
    public synchronized boolean recordAlarm(Token token, long eventId) {
        // Tokens from another ledger are ignored, so alarms are never recorded across steps.
        if (token.handle != this || !dismissRetried) {
            return false;
        }
        if (finished) {
            // Late alarm after the ledger consolidated: judged against the attempt captured at finish().
            return dismissDecided && token.attempt < lastAttempt;
        }
        if (overflow) {
            return false;
        }
        // The check comes before the add, so at most MAX_RECORDED_ALARMS ids are kept; the next
        // alarm drops them all.
        if (recordedAlarms >= MAX_RECORDED_ALARMS) {
            // Cap reached: drop the ledger so finish() dismisses nothing.
            overflow = true;
            alarmsByAttempt.clear();
            return false;
        }
        alarmsByAttempt.computeIfAbsent(token.attempt, a -> new ArrayList<>()).add(eventId);
        recordedAlarms++;
        return false;
    }

    /**
     * Consolidate the ledger once the step resolves: on success with dismissal enabled and the ledger
     * neither degraded nor overflowed, return the ids of alarms recorded for earlier attempts; otherwise
     * return no ids. Only the first call counts; later calls get an empty list.
     */
    public synchronized List<Long> finish(boolean succeeded) {
        if (finished) {
            return Collections.emptyList();
        }
        finished = true;
        // Captured once, so attempts started after finish() don't change which alarms count as
        // superseded.
        lastAttempt = attempt.get();
        // An overflowed ledger has lost ids, so dismissing a partial set is avoided altogether.
        dismissDecided = succeeded && dismissRetried && !degraded && !overflow;

        List<Long> toDismiss = new ArrayList<>();
        if (dismissDecided) {
            for (Map.Entry<Integer, List<Long>> e : alarmsByAttempt.entrySet()) {
                if (e.getKey() < lastAttempt) {
                    toDismiss.addAll(e.getValue());
                }
                // alarms of the last attempt are kept
            }
        }
        // Ids are released after the first call; repeat calls return empty through the finished
        // guard.
        alarmsByAttempt.clear();
        return toDismiss;
    }

    public synchronized boolean isOverflow() {
        return overflow;
    }

    /**
     * A (ledger, attempt) pair captured by a producer when an alarm is emitted.
     */
    public static final class Token {

        private final DeferredAlarmDelivery handle;
        private final int attempt;

        private Token(DeferredAlarmDelivery handle, int attempt) {
            this.handle = handle;
            this.attempt = attempt;
        }

        public DeferredAlarmDelivery getHandle() {
            return handle;
        }

        public int getAttempt() {
            return attempt;
        }

        /**
         * Classify this token against the handle's current state.
         * <ul>
         *   <li>a degraded ledger is {@link STATE#CLOSED};</li>
         *   <li>a superseded attempt is {@link STATE#STALE};</li>
         *   <li>the current attempt is {@link STATE#CLOSED} on a closed ledger, otherwise {@link STATE#ACTIVE}.</li>
         * </ul>
         */
        public STATE classify() {
            // Order matters: degraded dominates, then a superseded attempt is STALE even on a closed ledger.
            if (handle.degraded) return STATE.CLOSED;
            // Compared with the live counter, so a token goes STALE as soon as a newer attempt
            // starts.
            if (attempt != handle.attempt.get()) return STATE.STALE;
            return handle.closed ? STATE.CLOSED : STATE.ACTIVE;
        }
    }
}
