/*
 * Provides static helpers for servlet responses. The main one wraps a response output stream so
 * that array writes, flushes and closes made on a thread other than the one that built the wrapper
 * run under the security context captured at wrap time, then restore that thread's own context.
 * The other helpers check an exception's cause chain for a client abort and look for a native
 * library directory in java.library.path.
 */
package com.company.product.utils.web;

import com.company.product.PlatformConstants;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class WebUtils {
    /**
     * Checks whether the cause chain contains a ClientAbortException.
     */
    public static boolean wasAborted(Throwable t) {
        // indexOfThrowable walks the cause chain and matches the exact class only, so a subclass
        // of ClientAbortException is not counted; a null argument yields -1 and therefore false.
        return ExceptionUtils.indexOfThrowable(t, ClientAbortException.class ) != -1;
    }

    public static ServletOutputStream wrapResponseStreamToPreserveSecurityContext(ServletOutputStream stream) {
        // Captured on the wrapping thread when this method runs, not when the stream is later
        // used, so other threads see this context during writes.
        final SecurityContext initialContext = SecurityContextHolder.getContext();
        // Identifies the creating thread; a call from any thread with a different id triggers the
        // context swap.
        final long threadId = Thread.currentThread().getId();

        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {

            }

            @Override
            public void write(int b) throws IOException {
                // Single bytes go straight to the wrapped stream with no context change.
                stream.write(b);
            }

            @Override
            public void write(byte b[], int off, int len) throws IOException {
                // On another thread the current context is saved, the captured one is installed
                // for the write, and the saved one is put back in finally, so it is restored even
                // when the write throws.
                if (threadId != Thread.currentThread().getId()) {
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        // OutputStream's default implementation writes each byte through
                        // write(int), so the bytes reach the wrapped stream while the captured
                        // context is installed.
                        super.write(b, off, len);
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    super.write(b, off, len);
                }
            }

            @Override
            public void flush() throws IOException {
                // Here, we handling the detach if we are running into a different thread...
                if (threadId != Thread.currentThread().getId()) {
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        stream.flush();
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    stream.flush();
                }
            }

            @Override
            public void close() throws IOException {
                // Here, we handling the detach if we are running into a different thread...
                if (threadId != Thread.currentThread().getId()) {
                    // Same save, swap and restore as in flush, so a close from another thread runs
                    // under the captured context.
                    SecurityContext localContext = SecurityContextHolder.getContext();
                    SecurityContextHolder.setContext(initialContext);
                    try {
                        stream.close();
                    } finally {
                        SecurityContextHolder.setContext(localContext);
                    }
                } else {
                    stream.close();
                }
            }
        };
    }

    /**
     * Detects the native library setup by looking for "native/win32" in java.library.path.
     */
    public static boolean isUsingApr() {

        // The property may be unset; the checks below return false for null or empty values before
        // lowercasing.
        String nativeLibraryPath = System.getProperty("java.library.path");

        // The whole path is lowercased and searched for the constant as a substring, so any entry
        // that contains it matches.
        return nativeLibraryPath != null
                && !nativeLibraryPath.isEmpty()
                && nativeLibraryPath.toLowerCase().contains(PlatformConstants.TOMCAT_NATIVE_DIR);
    }
}
