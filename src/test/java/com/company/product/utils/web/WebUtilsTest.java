/*
 * Covers three web helpers: finding a client disconnect anywhere in an exception's cause chain, a
 * response stream wrapper tied to the security context of its creator, and the Spring wiring of
 * the running web application. The stream test records the authentication name seen at each write
 * to show which context is active, then checks that the writing thread's own context is back
 * afterwards.
 */
package com.company.product.utils.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.TestProgram;
import com.company.product.services.core.dao.GenericResolver;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.connector.ClientAbortException;
import org.apache.catalina.core.StandardContext;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.async.AsyncRequestNotUsableException;
import org.springframework.web.context.support.WebApplicationContextUtils;

class WebUtilsTest {

    @Test
    void aClientAbortIsFoundAnywhereInTheCauseChain() {
        // Tomcat's ClientAbortException and Spring's AsyncRequestNotUsableException both count as
        // aborted, even when wrapped; a plain IOException with no such cause does not.
        assertTrue(WebUtils.wasAborted(new RuntimeException(new IOException(new ClientAbortException("gone")))));
        assertTrue(WebUtils.wasAborted(new IllegalStateException(new AsyncRequestNotUsableException("gone"))));
        assertFalse(WebUtils.wasAborted(new RuntimeException(new IOException("disk"))));
    }

    /**
     * TestingAuthenticationToken reports the principal string as its name, so each write can be
     * tied to the user given here.
     */
    private static SecurityContext contextOf(String user) {
        return new SecurityContextImpl(new TestingAuthenticationToken(user, "x"));
    }

    @Test
    void anotherThreadWritesUnderTheCreatorsSecurityContext() throws Exception {
        List<String> writers = new ArrayList<>();
        // Records the current authentication name on each write; isReady always answers true, and
        // the write listener is ignored.
        ServletOutputStream target = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
                writers.add(SecurityContextHolder.getContext().getAuthentication().getName());
            }

            @Override
            public void write(byte[] b, int off, int len) {
                writers.add(SecurityContextHolder.getContext().getAuthentication().getName());
            }
        };
        SecurityContextHolder.setContext(contextOf("creator"));
        // The wrapper is created while the creator context is current, and that is the context the
        // worker's writes later see.
        ServletOutputStream wrapped = WebUtils.wrapResponseStreamToPreserveSecurityContext(target);
        String[] afterwards = new String[1];

        Thread worker = new Thread(() -> {
            SecurityContextHolder.setContext(contextOf("worker"));
            try {
                // Both the array write and the single-byte write run under the creator context,
                // although this thread set its own, giving the first two entries.
                wrapped.write(new byte[]{1, 2});
                wrapped.write(3);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // Read after the writes to show that the worker's own context is current again.
            afterwards[0] = SecurityContextHolder.getContext().getAuthentication().getName();
        });
        worker.start();
        worker.join();
        SecurityContextHolder.setContext(contextOf("other"));
        // On the creating thread, the write sees whatever context is current there, here other
        // rather than creator, giving the last entry.
        wrapped.write(new byte[]{3});
        // Clears the context so it does not carry over to later tests on this thread.
        SecurityContextHolder.clearContext();

        assertEquals(List.of("creator", "creator", "other"), writers);
        assertEquals("worker", afterwards[0]);
    }

    @Test
    void theWebApplicationContextHasTheProgramContextAsParent() throws Exception {
        Container host = TestProgram.server().getServer().findService("Catalina").getContainer().findChild("0.0.0.0");
        StandardContext application = (StandardContext) host.findChildren()[0];

        WebApplicationContext web = WebApplicationContextUtils.getRequiredWebApplicationContext(application.getServletContext());

        // These are identity checks: the web context's parent is the program's context, and
        // GenericResolver fetched through the web context is the parent's bean, not a second copy.
        assertSame(TestProgram.context(), web.getParent());
        assertSame(TestProgram.context().getBean(GenericResolver.class), web.getBean(GenericResolver.class));
    }
}
