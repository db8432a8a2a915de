/*
 * Drives the zero command-line script and the management REST API for applications in one
 * temporary parent directory, with natives pointing at stubs/natives under the working directory.
 * The @Order values set the sequence: order 1 starts the application, orders 2 and 3 use its port,
 * and order 4 stops it, while the configBuilder test does not need the running application. The
 * static fields app, port and out are shared across tests, and out holds the output of the latest
 * zero call. Pid files under logs name the supervisor (zso.pid) and the application JVM
 * (zero.pid); killAll forcibly ends whatever they still name after all tests.
 */
package zero.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.json.Json;

/** zero start, status, info, stats, recycle and stop in an application, through the zso stand-in; the REST API on loopback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagementTest {
    @TempDir static Path parent;
    static Path app;
    static int port;
    static String out;
    /**
     * One HTTP/1.1 client without a cookie handler serves every REST call.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /** An application of that name beside the checkout's zero.core, with the zso stand-in as its natives. */
    static Path makeApp(String name, int httpPort) throws Exception {
        // The name is used both as the directory name and in TestApps.resolved; zerohome is the
        // working directory.
        Path dir = parent.resolve(name);
        String home = new File("").getAbsolutePath();
        Files.createDirectories(dir.resolve(".zero/private"));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve(".zero/private/resolved.properties"), TestApps.resolved(name) + "natives="
            + home + "/stubs/natives\nclasspath=\nzerohome=" + home + "\n");
        Files.writeString(dir.resolve("config/zero.config"), "/config/http/port = " + httpPort + "\n");
        return dir;
    }

    static int zero(Path dir, String... args) throws Exception {
        // The zero script comes from the working directory, but each call runs with the
        // application directory as its working directory.
        List<String> cmd = new ArrayList<>(List.of(new File("zero").getAbsolutePath()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child cannot block on a full pipe; the
        // exit code is returned.
        out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    static String pid(String file) throws Exception {
        Path p = app.resolve("logs/" + file);
        // A missing pid file gives an empty string, which alive treats as not running.
        return Files.isRegularFile(p) ? Files.readString(p).trim() : "";
    }

    static boolean alive(String pid) {
        // ProcessHandle.of is empty for a pid with no process, which gives false.
        return !pid.isEmpty() && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false);
    }

    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> requestStats() throws Exception {
        // The counters sit two levels down, under monitoredStats and then requestStats.
        HttpResponse<String> r = send("GET", "/opsmanager/application/_self?q=stats", null);
        assertEquals(200, r.statusCode(), r.body());
        Map<String, Object> stats = (Map<String, Object>) Json.decode(r.body());
        return (Map<String, Object>) ((Map<String, Object>) stats.get("monitoredStats")).get("requestStats");
    }

    @BeforeAll
    static void create() throws Exception {
        // Json.decode needs a global context, so one is created if none exists.
        if (GlobalContext.getContext() == null) GlobalContext.setContext(new Context()); // for Json.decode
        port = TestApps.freePort();
        app = makeApp("web", port);
    }

    @AfterAll
    static void killAll() throws Exception {
        for (String f : List.of("zso.pid", "zero.pid")) {
            String pid = pid(f);
            // ifPresent skips pids whose processes have already gone.
            if (!pid.isEmpty()) ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    @Test @Order(1)
    void startStatusInfoStats() throws Exception {
        assertEquals(0, zero(app, "status"), out);
        assertTrue(out.contains("Application status: STOPPED"), out);
        assertEquals(0, zero(app, "start"), out);
        assertTrue(out.contains("Application started and available at http://localhost:" + port + "/"), out);
        assertTrue(alive(pid("zso.pid")));
        // start writes the supervisor's config file, including the HTTP port.
        assertTrue(Files.readString(app.resolve(".zero/private/zso_configfile")).contains("/config/http/port=" + port));
        // A second start on a running application exits with 1.
        assertEquals(1, zero(app, "start"), out);
        assertTrue(out.contains("is not stopped"), out);
        assertEquals(0, zero(app, "status"), out);
        assertTrue(out.contains("Application status: STARTED"), out);
        assertEquals(0, zero(app, "info"), out);
        assertTrue(out.contains("Base URL: http://localhost:" + port + "/"), out);
        // Three requests to an unknown path each return 404; the later check uses at least 3
        // because other failed requests also add to the counter.
        for (int i = 0; i < 3; i++) assertEquals(404, send("GET", "/nothing", null).statusCode());
        assertEquals(0, zero(app, "stats"), out);
        assertTrue(out.contains("\"requestStats\"") && out.contains("\"jvmStats\"") && out.contains("\"pid\":\"" + pid("zero.pid") + "\""), out);
        Map<String, Object> stats = requestStats();
        assertTrue(((Number) stats.get("instanceFailedRequests")).longValue() >= 3, stats.toString());
    }

    @Test @Order(2)
    @SuppressWarnings("unchecked")
    void restApi() throws Exception {
        HttpResponse<String> r = send("GET", "/opsmanager/application/_self?q=info", null);
        assertEquals(200, r.statusCode());
        // info answers a map keyed by application name, holding the base URL and the managed flag.
        assertEquals(Map.of("web", Map.of("baseURL", "http://localhost:" + port + "/", "managed", true)), Json.decode(r.body()));
        assertEquals(Map.of("web", "STARTED"), Json.decode(send("GET", "/opsmanager/application", null).body()));
        assertEquals(404, send("GET", "/opsmanager/application/nosuch", null).statusCode());
        // The operation name is case-sensitive here: "Start" gets 404, while "start" further down
        // is accepted.
        assertEquals(404, send("POST", "/opsmanager/application/_self", "{\"operation\":\"Start\"}").statusCode());
        Map<String, Object> files = (Map<String, Object>) Json.decode(send("GET", "/configmanager/application/_self", null).body());
        assertTrue(files.containsKey("zero.config"), files.toString());
        assertEquals(Map.of("zero.config", "/config/http/port = " + port + "\n"),
            Json.decode(send("GET", "/configmanager/application/web?file=zero.config", null).body()));
        // Each key is a path relative to config; the extra subdirectory is created as needed, and
        // 204 means it was written.
        assertEquals(204, send("POST", "/configmanager/application/_self", "{\"extra/a.config\": \"/config/a = 1\\n\"}").statusCode());
        assertEquals("/config/a = 1\n", Files.readString(app.resolve("config/extra/a.config")));
        // A key that climbs out with ".." is refused with 500, and no file appears beside the
        // application.
        assertEquals(500, send("POST", "/configmanager/application/_self", "{\"../escape\": \"x\"}").statusCode());
        assertFalse(Files.exists(app.resolve("escape")));
        // A file parameter that climbs out of config gets 404, not the file's contents.
        assertEquals(404, send("GET", "/configmanager/application/_self?file=../.zero/private/resolved.properties", null).statusCode());
    }

    @Test @Order(2)
    void restApiStartsAndStopsAnotherApplication() throws Exception {
        int otherPort = TestApps.freePort();
        Path other = makeApp("other", otherPort);
        // Starting another application returns 204, and its status is then read back as STARTED.
        assertEquals(204, send("POST", "/opsmanager/application/other", "{\"operation\":\"start\"}").statusCode());
        try {
            assertEquals(Map.of("other", "STARTED"), Json.decode(send("GET", "/opsmanager/application/other", null).body()));
            assertEquals(204, send("DELETE", "/opsmanager/application/other", null).statusCode());
            // The supervisor pid is read before waiting, so the wait can follow that process once
            // it is stopped.
            String otherZso = Files.readString(other.resolve("logs/zso.pid")).trim();
            waitFor(() -> !alive(otherZso));
            assertEquals(Map.of("other", "STOPPED"), Json.decode(send("GET", "/opsmanager/application/other", null).body()));
            // DELETE on configmanager removes the whole application directory.
            assertEquals(204, send("DELETE", "/configmanager/application/other", null).statusCode());
            assertFalse(Files.exists(other));
        } finally {
            // If an assertion fails before the delete, this ends any processes the pid files still
            // name; after a delete no pid files exist.
            for (String f : List.of("zso.pid", "zero.pid")) {
                Path p = other.resolve("logs/" + f);
                if (Files.exists(p)) ProcessHandle.of(Long.parseLong(Files.readString(p).trim())).ifPresent(ProcessHandle::destroyForcibly);
            }
        }
    }

    @Test
    void configBuilderWritesTheSupervisorFiles() throws Exception {
        Path built = makeApp("built", 1234);
        // Of the two jvmargs entries, only the one keyed by the running java.version matches, so
        // "-Dno=1" must not appear in the output.
        Files.writeString(built.resolve("config/zero.config"), "/config/http/port = 1234\n/config/zso/immediateStart = true\n"
            + "/config/zso/jvmargs/java.version/" + System.getProperty("java.version") + " = [\"-Xmx64m\", \"-Dx=1\"]\n"
            + "/config/zso/jvmargs/java.version/nosuch = [\"-Dno=1\"]\n");
        // The builder runs from the compiled classes plus every jar in target/lib, with the new
        // application as its working directory.
        Process p = new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*",
            "zero.management.zso.configbuilder.Main").directory(built.toFile()).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin gives the child an immediate end of input.
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        String conf = Files.readString(built.resolve(".zero/private/zso_configfile"));
        // Expected lines include https port -1, which the config does not set, and immediateStart
        // written as 1 for true.
        for (String line : List.of("/config/http/port=1234", "/config/https/port=-1", "/config/zso/immediateStart=1",
            "/config/runtime/natives=" + new File("stubs/natives").getAbsolutePath())) {
            assertTrue(conf.contains(line + "\n"), conf);
        }
        // Only the matching version's arguments are written, one per line and in order.
        assertEquals("-Xmx64m\n-Dx=1\n", Files.readString(built.resolve(".zero/private/jvmargs.config")));
    }

    @Test @Order(3)
    void restApiInstallsAnApplicationFromAModule() throws Exception {
        String module = "zero.security.example.openid"; // an application module of the module group
        assertEquals(204, send("PUT", "/configmanager/application/" + module, null).statusCode());
        String resolved = Files.readString(parent.resolve(module + "/.zero/private/resolved.properties"));
        // The resolved dependencies list the module, then zero.core.security.relying.party, then
        // zero.core.
        assertTrue(resolved.contains("dependencies=" + module + ",zero.core.security.relying.party,zero.core"), resolved);
        assertEquals("STOPPED", ((Map<?, ?>) Json.decode(send("GET", "/opsmanager/application", null).body())).get(module));
        // A second install of the same module fails with 500 because the directory already exists.
        assertEquals(500, send("PUT", "/configmanager/application/" + module, null).statusCode(), "it exists");
        assertEquals(500, send("PUT", "/configmanager/application/nosuch", null).statusCode());
        // An unknown module fails with 500 and leaves no directory behind.
        assertFalse(Files.exists(parent.resolve("nosuch")));
    }

    @Test @Order(3)
    void recycleRestartsTheJvmAndKeepsTheTotals() throws Exception {
        // The pids and request total are captured before recycling so the change can be compared.
        String zso = pid("zso.pid"), jvm = pid("zero.pid");
        long total = ((Number) requestStats().get("totalRequests")).longValue();
        assertEquals(0, zero(app, "recycle"), out);
        assertTrue(out.contains("Recycle requested"), out);
        // The wait ends once zero.pid holds a new, non-empty pid and status reports STARTED; the
        // zero call inside the check overwrites out.
        waitFor(() -> !pid("zero.pid").equals(jvm) && !pid("zero.pid").isEmpty() && zero(app, "status") == 0 && out.contains("STARTED"));
        assertFalse(alive(jvm));
        // Recycle replaces only the JVM: the supervisor pid stays the same.
        assertEquals(zso, pid("zso.pid"));
        Map<String, Object> stats = requestStats();
        assertTrue(((Number) stats.get("totalRequests")).longValue() > total, stats.toString());
        // totalRequests keeps growing across the recycle, while instanceRequests starts over and
        // stays below the old total.
        assertTrue(((Number) stats.get("instanceRequests")).longValue() < total, stats.toString());
    }

    @Test @Order(4)
    void stopThenForcedStop() throws Exception {
        String zso = pid("zso.pid"), jvm = pid("zero.pid");
        assertEquals(0, zero(app, "stop"), out);
        assertTrue(out.contains("Application status: STOPPED"), out);
        waitFor(() -> !alive(zso) && !alive(jvm));
        // Recycling a stopped application exits with 1.
        assertEquals(1, zero(app, "recycle"), out);
        assertEquals(0, zero(app, "start"), out);
        String zso2 = pid("zso.pid");
        // After the new start, the test waits for the new JVM pid so the forced stop has a process
        // to end.
        waitFor(() -> !pid("zero.pid").equals(jvm) && !pid("zero.pid").isEmpty());
        String jvm2 = pid("zero.pid");
        assertEquals(0, zero(app, "stop", "-force"), out);
        assertTrue(out.contains("Application status: STOPPED"), out);
        // The forced stop must have ended both processes by the time the command returns, with no
        // wait.
        assertFalse(alive(zso2));
        assertFalse(alive(jvm2));
        assertEquals(0, zero(app, "status"), out);
        assertTrue(out.contains("Application status: STOPPED"), out);
    }

    interface Check { boolean ok() throws Exception; }

    /** Waits up to 30 seconds for the check to pass. */
    static void waitFor(Check check) throws Exception {
        // The loop makes up to 150 checks, 200 ms apart, about 30 seconds; one final check after
        // it fails the assertion on timeout.
        for (int i = 0; i < 150 && !check.ok(); i++) Thread.sleep(200);
        assertTrue(check.ok());
    }
}
