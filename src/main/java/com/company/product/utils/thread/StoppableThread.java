/*
 * Lets a caller stop a subclass thread cooperatively, and passes a thread, a reason and a
 * description on to an overridable hook.
 */
package com.company.product.utils.thread;

import com.company.product.services.core.annotations.N;

/**
 * A thread whose run loop asks isShutdown(); shutdown() sets the flag and calls onShutdown.
 */
public abstract class StoppableThread extends Thread {

    /**
     * volatile, so a flag set by another thread is seen by the run loop without locking.
     */
    private volatile boolean shutdown;

    public boolean isShutdown() {
        return shutdown;
    }

    public void shutdown(Thread t, @N Enum reason, @N String reasonDescription) {
        // The flag is set before the hook runs, so a loop woken by onShutdown already sees it.
        shutdown = true;
        onShutdown(t, reason, reasonDescription);
    }

    /**
     * Called once shutdown is requested, e.g. to interrupt a sleep.
     */
    protected void onShutdown(Thread t, @N Enum reason, @N String reasonDescription) {
    }
}
