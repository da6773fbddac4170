/*
 * Runs a background loop that, after a start-up delay, calls ScheduleService.doNextRuns, then
 * sleeps for whatever remains of a fixed polling period before calling it again. The loop stops
 * when the thread is shut down or interrupted, and onShutdown interrupts it so that it wakes from
 * the sleep at once.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.PlatformConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchedulerThread extends StoppableThread {

    @Autowired
    private ScheduleService scheduleService;

    @Override
    public void run() {
        setName("SchedulerThread");
        // Blocks for the start-up delay before the first pass.
        Utils.sleepPeacefully(PlatformConstants.TIMEOUT_START_SCHEDULER); // let system run first
        long waitTime = 0;
        //noinspection InfiniteLoopStatement
        while (true) {
            long startRunTime = System.currentTimeMillis();
            // Shutdown is checked both before and after each pass, so a shutdown during doNextRuns
            // stops the loop without another sleep.
            if (isShutdown() || Thread.currentThread().isInterrupted()) {
                return;
            }

            try {
                scheduleService.doNextRuns();
            } catch (Throwable t) {
                // A failing pass is only printed, so the loop carries on with the next one.
                t.printStackTrace();
            }

            if (isShutdown() || Thread.currentThread().isInterrupted()) {
                return;
            }

            long endRunTime = System.currentTimeMillis();

            try {
                // The time the pass took is subtracted from the period, so passes start at a
                // steady rate. When a pass runs as long as the period or longer, the fallback wait
                // is used instead.
                waitTime = PlatformConstants.TIMEOUT_WAIT_SCHEDULING - (endRunTime - startRunTime);
                if (waitTime <= 0) waitTime = PlatformConstants.TIMEOUT_WAIT_SCHEDULING_IF_ZERO; // sleep at least 1 second // use normal sleep to throw InterruptedException
                Thread.sleep(waitTime);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread; this is the path onShutdown
                // triggers.
                return;
            }
        }

    }

    @Override
    protected void onShutdown(Thread t, Enum reason, String reasonDescription) {
        // The interrupt either breaks the sleep or is caught by the isInterrupted checks at the
        // next loop step.
        Utils.interruptPeacefully(t);
    }
}
