/*
 * Keeps two static atomic counters shared by all threads: planned changesets are added in batches
 * and done changesets one at a time, and both go back to zero only through finishUpdateStep.
 */
package com.company.product.updater;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide progress of the product update: how many database changesets were planned and have
 * run since an update step started.
 */
public final class ProductUpdateState {

    private static final AtomicInteger plannedUpdateCount = new AtomicInteger();
    /**
     * Neither counter is capped by the other, so done can exceed planned.
     */
    private static final AtomicInteger doneUpdateCount = new AtomicInteger();

    private ProductUpdateState() {
    }

    /**
     * Nothing to mark: the counts start from zero and finishUpdateStep resets them.
     */
    public static void startUpdateStep() {
    }

    /**
     * Ends the update and resets the counts; a call without a started step does no harm.
     */
    public static void finishUpdateStep() {
        plannedUpdateCount.set(0);
        doneUpdateCount.set(0);
    }

    public static void addPlannedUpdateCount(int count) {
        // Counts from several calls add up; for example, planning 3 and then 4 gives 7 until the
        // next reset.
        plannedUpdateCount.addAndGet(count);
    }

    /**
     * Counts one finished update and returns the count so far.
     */
    public static int addDoneUpdate() {
        return doneUpdateCount.incrementAndGet();
    }

    public static int getPlannedUpdateCount() {
        return plannedUpdateCount.get();
    }
}
