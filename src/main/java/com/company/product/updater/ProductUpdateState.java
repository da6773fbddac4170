package com.company.product.updater;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide progress of the product update: whether an update step is running, and how many
 * database changesets were planned and have run since it started.
 */
public final class ProductUpdateState {

    private static volatile boolean updating;
    private static final AtomicInteger plannedUpdateCount = new AtomicInteger();
    private static final AtomicInteger doneUpdateCount = new AtomicInteger();

    private ProductUpdateState() {
    }

    public static void startUpdateStep() {
        updating = true;
    }

    /**
     * Ends the update and resets the counts; a call without a started step does no harm.
     */
    public static void finishUpdateStep() {
        updating = false;
        plannedUpdateCount.set(0);
        doneUpdateCount.set(0);
    }

    public static void addPlannedUpdateCount(int count) {
        plannedUpdateCount.addAndGet(count);
    }

    /**
     * Counts one finished update and returns the count so far.
     */
    public static int addDoneUpdate() {
        return doneUpdateCount.incrementAndGet();
    }

    public static boolean isUpdating() {
        return updating;
    }

    public static int getPlannedUpdateCount() {
        return plannedUpdateCount.get();
    }
}
