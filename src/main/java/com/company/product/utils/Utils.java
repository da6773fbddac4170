/*
 * Exception text helpers for messages and logs, reading a stream into memory, and sleep and
 * interrupt wrappers that swallow their checked or security exceptions.
 */
package com.company.product.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class Utils {

    /**
     * The exception's class and message, e.g. "IOException: disk full".
     */
    public static String getDescription(Throwable t) {
        // A null message leaves just the simple class name, e.g. "NullPointerException".
        String message = t.getLocalizedMessage();
        return t.getClass().getSimpleName() + (message != null ? ": " + message : "");
    }

    /**
     * One line naming the exception and each of its causes.
     */
    public static String getLogDescription(Throwable t) {
        StringBuilder sb = new StringBuilder(getDescription(t));
        // The loop stops at a cause that is its own cause, as Throwable reports none then; a cycle
        // through several exceptions is not detected.
        for (Throwable cause = t.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
            sb.append("; caused by ").append(getDescription(cause));
        }
        return sb.toString();
    }

    public static String getStacktrace(Throwable t) {
        return ExceptionUtils.getStackTrace(t);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFile(InputStream in) throws IOException {
        // Assigning to a try resource closes the caller's stream even when reading fails.
        try (InputStream is = in) {
            return IOUtils.toByteArray(is);
        }
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep and stays set on the thread.
     */
    public static void sleepPeacefully(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Re-setting the flag lets later blocking calls or loops on this thread still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static void interruptPeacefully(Thread t) {
        try {
            // A null thread is ignored.
            if (t != null) t.interrupt();
        } catch (SecurityException e) {
            // not allowed to interrupt it: leave it running
        }
    }
}
