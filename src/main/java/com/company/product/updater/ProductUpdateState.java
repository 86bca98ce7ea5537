/*
 * Tracks in static state whether an update is running, with planned and performed counts that
 * other threads can read. startUpdateStep begins a run only once until finishUpdateStep, resetting
 * planned to 1 and performed to 0. Finishing clears the flag and sets performed equal to planned.
 */
package com.company.product.updater;

public class ProductUpdateState {

    private static volatile boolean updateInProgress = false;
    private static volatile int plannedUpdateCount = 0;
    private static volatile int performedUpdateCount = 0;
    private static final Object LOCK = new Object();

    public static void startUpdateStep() {
        // The unlocked check is a fast path; the check is repeated under LOCK so concurrent
        // callers start a run only once.
        if( updateInProgress ) {
            return;
        }

        synchronized( LOCK ) {
            if( updateInProgress ) {
                return;
            }

            updateInProgress = true;
            plannedUpdateCount = 1;
            performedUpdateCount = 0;
        }
    }

    public static void finishUpdateStep() {
        synchronized( LOCK ) {
            updateInProgress = false;
            performedUpdateCount = plannedUpdateCount;
        }
    }

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public static int getPlannedUpdateCount() {
        return plannedUpdateCount;
    }

    /**
     * These two methods lock on the class object, a monitor separate from LOCK.
     */
    public static synchronized void addPlannedUpdateCount( int plannedUpdateCount ) {
        ProductUpdateState.plannedUpdateCount += plannedUpdateCount;
    }

    public static int getPerformedUpdateCount() {
        return performedUpdateCount;
    }

    public static synchronized void incPerformedUpdateCount() {
        performedUpdateCount++;
    }
}
