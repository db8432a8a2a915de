/*
 * Checks in-process how Application decides an application's status from logs/zero.pid,
 * logs/zso.pid, a probe of the configured HTTP port and the running /config/id. It also checks how
 * RequireLocalhostHandler answers, depending on the caller address and the event's
 * requireLocalhost flag. Both tests build the same minimal application in the temporary directory,
 * and they share global state through ConfigLoader and GlobalContext.
 */
package zero.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import zero.TestApps;
import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.security.RequireLocalhostHandler;

/** How the status of an application is decided, and the localhost check of the management API. */
class ApplicationRulesTest {
    @TempDir Path parent;

    /**
     * The application directory is always named web; natives and classpath are set empty in its
     * resolved properties.
     */
    Path app(int port) throws Exception {
        Path dir = parent.resolve("web");
        Files.createDirectories(dir.resolve(".zero/private"));
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve("logs"));
        Files.writeString(dir.resolve(".zero/private/resolved.properties"), TestApps.resolved("web") + "natives=\nclasspath=\n");
        Files.writeString(dir.resolve("config/zero.config"), "/config/http/port = " + port + "\n");
        return dir;
    }

    /**
     * The process runs to completion first, so the returned pid names a process that has already
     * ended.
     */
    static String deadPid() throws Exception {
        Process p = new ProcessBuilder("true").start();
        p.waitFor();
        return String.valueOf(p.pid());
    }

    @Test
    void statusFromPidFilesConfigIdAndHttpProbe() throws Exception {
        int port = TestApps.freePort();
        Path dir = app(port);
        // A directory that does not exist yields no application at all.
        assertNull(Application.getApplication(parent.resolve("nosuch").toFile()));
        Application web = Application.getApplication(dir.toFile());
        assertTrue(web instanceof ManagedApplication);
        assertEquals(Application.Status.STOPPED, web.getStatus());
        // stale pid files: the processes have ended
        Files.writeString(dir.resolve("logs/zero.pid"), deadPid() + "\n");
        Files.writeString(dir.resolve("logs/zso.pid"), deadPid() + "\n");
        assertEquals(Application.Status.STOPPED, web.getStatus());
        // the supervisor runs, but nothing answers HTTP yet
        Files.writeString(dir.resolve("logs/zso.pid"), ProcessHandle.current().pid() + "\n");
        assertEquals(Application.Status.UNKNOWN, web.getStatus());
        // any HTTP answer, even 404, counts as started
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.start();
        try {
            assertEquals(Application.Status.STARTED, web.getStatus());
        } finally {
            // Stopping with no delay frees the port before the later status checks.
            server.stop(0);
        }
        // the application that runs this code: /config/id is the pid in logs/zero.pid
        Files.writeString(dir.resolve("logs/zso.pid"), deadPid());
        ConfigLoader.initialize(dir.toString());
        // The same value, 4242, is then written into zero.pid; isThisApp holds only while the two
        // match.
        GlobalContext.zput("/config/id", "4242");
        Files.writeString(dir.resolve("logs/zero.pid"), "4242\n");
        assertTrue(web.isThisApp());
        assertEquals(Application.Status.STARTED, web.getStatus());
        GlobalContext.zput("/config/id", "4243");
        // Once /config/id is 4243 the two no longer match, and with a dead supervisor the status
        // falls back to STOPPED.
        assertEquals(Application.Status.STOPPED, web.getStatus());
    }

    @Test
    void managementApiOnlyForLocalCallers() throws Exception {
        // Port 1 is never contacted; this test only calls the handler directly.
        Path dir = app(1);
        ConfigLoader.initialize(dir.toString());
        EventEngine.loadHandlers();
        // The handler registry is built from the loaded config before any handler is created in
        // this context.
        GlobalContext.getContext().getTypeRegistry().initializeHandlerRegistry(GlobalContext.getContext());
        for (String local : new String[] { "127.0.0.1", "::1" }) {
            GlobalContext.zput("/request/remoteAddress", local);
            GlobalContext.zput("/event/requireLocalhost", true);
            new RequireLocalhostHandler().onRequestBegin();
            // Loopback callers in IPv4 and IPv6 form pass, leaving /request/status unset.
            assertNull(GlobalContext.zget("/request/status"), local);
        }
        StringWriter page = new StringWriter();
        // The writer captures the page the handler writes when it refuses a caller.
        GlobalContext.zput("/request/writer", new PrintWriter(page));
        GlobalContext.zput("/request/remoteAddress", "192.0.2.1");
        // With the flag false, a non-local caller is let through.
        GlobalContext.zput("/event/requireLocalhost", false);
        new RequireLocalhostHandler().onRequestBegin();
        assertNull(GlobalContext.zget("/request/status"));
        GlobalContext.zput("/event/requireLocalhost", true);
        new RequireLocalhostHandler().onRequestBegin();
        // With the flag true, the same caller gets status 403 and an error page that shows it.
        assertEquals(403, (Integer) GlobalContext.zget("/request/status"));
        assertTrue(page.toString().contains("403"), page.toString());
    }
}
