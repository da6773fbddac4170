/*
 * Checks three web helpers: finding a client abort anywhere in an exception's cause chain,
 * detecting APR from the library path, and wrapping a servlet output stream. The wrapper remembers
 * the security context current when it was made and applies it to each write, flush and close on
 * any thread, then gives the calling thread its own context back, even when the call fails.
 */
package com.company.product.utils.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.catalina.connector.ClientAbortException;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

class WebUtilsTest {

    @Test
    void clientAbortIsFoundInTheCauseChain() {
        // The abort sits two causes deep and is still found.
        assertTrue(WebUtils.wasAborted(new RuntimeException(new IOException(new ClientAbortException()))));
        assertFalse(WebUtils.wasAborted(new IOException("broken pipe")));
        // A null exception gives false rather than failing.
        assertFalse(WebUtils.wasAborted(null));
    }

    @Test
    void writesFromAnotherThreadRunInTheCreatorsSecurityContext() throws Exception {
        List<Authentication> seen = new ArrayList<>();
        // The target records the authentication it sees on every write and flush. Its close always
        // fails, to test that the caller's context is put back afterwards.
        ServletOutputStream target = new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
            public void write(int b) { seen.add(SecurityContextHolder.getContext().getAuthentication()); }
            public void flush() { seen.add(SecurityContextHolder.getContext().getAuthentication()); }
            public void close() throws IOException { throw new IOException("client gone"); }
        };
        Authentication user = new TestingAuthenticationToken("user", "pw");
        Authentication other = new TestingAuthenticationToken("other", "pw");
        // The user's context is current only while the wrapper is created. Clearing it afterwards
        // shows the wrapper captured it then.
        SecurityContextHolder.setContext(new SecurityContextImpl(user));
        ServletOutputStream wrapped;
        try {
            wrapped = WebUtils.wrapResponseStreamToPreserveSecurityContext(target);
        } finally {
            SecurityContextHolder.clearContext();
        }
        Authentication[] after = new Authentication[1];
        Thread writer = new Thread(() -> {
            try {
                // The writer thread has a different authentication of its own, which must not leak
                // into the target.
                SecurityContextHolder.setContext(new SecurityContextImpl(other));
                // The two-byte array reaches the target as two single-byte writes. With the flush,
                // that makes three recorded entries, all "user".
                wrapped.write(new byte[]{1, 2}, 0, 2);
                wrapped.flush();
                assertThrows(IOException.class, wrapped::close); // the thread's own context comes back all the same
                after[0] = SecurityContextHolder.getContext().getAuthentication();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        writer.join();
        assertEquals(List.of(user, user, user), seen);
        // After the failed close, the writer thread again sees its own authentication.
        assertSame(other, after[0]);
    }

    @Test
    void aprIsDetectedFromTheLibraryPath() {
        String old = System.getProperty("java.library.path");
        try {
            // This path contains a native library folder, so APR is detected. A plain "/usr/lib"
            // does not count.
            System.setProperty("java.library.path", "/opt/product/Native/Win32:/usr/lib");
            assertTrue(WebUtils.isUsingApr());
            System.setProperty("java.library.path", "/usr/lib");
            assertFalse(WebUtils.isUsingApr());
        } finally {
            // The library path is a JVM-wide property, so it is put back even when an assertion
            // fails.
            System.setProperty("java.library.path", old);
        }
    }
}
