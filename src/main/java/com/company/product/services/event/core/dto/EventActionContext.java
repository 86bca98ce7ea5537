package com.company.product.services.event.core.dto;

/**
 * Carries the active job-execution / action-execution pair in a {@link ThreadLocal}, so an alarm
 * emitted during the scope can be attributed to the action execution that produced it.
 * <p>
 * Scopes nest: each {@link Scope} returned by {@link #enter(long, long)} remembers the previously
 * active scope and restores it on {@link Scope#close()}. Work running on another thread loses the
 * context unless it is wrapped with {@link #propagate(Runnable)}.
 */
public final class EventActionContext {

    /**
     * VID prefix for alarms emitted by an action execution.
     */
    public static final String ACTION_EXECUTION_VID_PREFIX = "SR_ACTION_EXECUTION-";

    /**
     * Holds only the innermost scope; outer scopes are reached through each scope's previous link.
     */
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private EventActionContext() {
    }

    /**
     * Make the given pair the active action-execution context for the calling thread. Closing the
     * returned {@link Scope} restores the previously active one.
     */
    public static Scope enter(long jobExecutionId, long actionExecutionId) {
        // The new scope links the current one, so closes must run in reverse order of enters to
        // restore correctly.
        Scope scope = new Scope(jobExecutionId, actionExecutionId, CURRENT.get());
        CURRENT.set(scope);
        return scope;
    }

    /**
     * Returns a {@link Runnable} that runs the task with the scope active on the calling thread (if any)
     * re-installed on the executing thread, and restores that thread's previous scope afterwards.
     */
    public static Runnable propagate(Runnable task) {
        Scope captured = CURRENT.get();
        if (captured == null) {
            // With no active scope the task is returned unwrapped, and runs under the executing
            // thread's own context.
            return task;
        }
        return () -> {
            // Entering and closing on the worker thread restores that thread's earlier scope even
            // if the task throws.
            try (Scope ignored = enter(captured.jobExecutionId, captured.actionExecutionId)) {
                task.run();
            }
        };
    }

    /**
     * Returns the action-execution id of the current scope iff it was opened for the given job
     * execution; {@code null} otherwise (no scope active, or the active scope belongs to another job
     * execution).
     */
    public static Long actionExecutionIdFor(Long eventJobExecutionId) {
        Scope active = CURRENT.get();
        // The Long is unboxed against a primitive here, so the null check has to come first.
        if (active == null || eventJobExecutionId == null || active.jobExecutionId != eventJobExecutionId) {
            return null;
        }
        return active.actionExecutionId;
    }

    public static String toVid(long actionExecutionId) {
        return ACTION_EXECUTION_VID_PREFIX + actionExecutionId;
    }

    /**
     * Returned by {@link #enter(long, long)}; closing it restores whatever scope was
     * active before {@code enter} was called (or clears the ThreadLocal if none was).
     */
    public static final class Scope implements AutoCloseable {
        private final long jobExecutionId;
        private final long actionExecutionId;
        private final Scope previous;

        private Scope(long jobExecutionId, long actionExecutionId, Scope previous) {
            this.jobExecutionId = jobExecutionId;
            this.actionExecutionId = actionExecutionId;
            this.previous = previous;
        }

        @Override
        public void close() {
            // remove() rather than set(null), so an outermost close leaves no entry on pooled
            // threads.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
