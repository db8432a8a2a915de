/*
 * Runs an application with the timer, kicker and file-kicker modules and three timer tasks. tick
 * runs every second and counts in the app zone. watch posts file events for watched.txt to a
 * receiver that fails once. bounded posts for other.txt to a receiver that always fails.
 * state.groovy reports the app-zone values as "ticks what|always|kicks", which the test polls
 * until the expected kicks arrive. Stopping through stop.groovy fires the stop event, whose
 * handler writes the tick count to a file the test then checks.
 */
package zero.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;

/** The timer service, the file kicker and the kicker in an application that zero runs. */
class TimerTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    static HttpClient client = HttpClient.newHttpClient();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        String base = "http://127.0.0.1:" + port;
        write(".zero/private/resolved.properties",
            TestApps.resolved("web", "zero.file.kicker=018_kicker", "zero.kicker=020_kicker", "zero.timer=025_timer"));
        // The condition limits the timer handler to the tick task. bounded has a one-hour delay,
        // yet the test expects both of its tries within its polling window, so its first run comes
        // well before that hour.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/timer/poolSize = 3\n"
            + "/config/timer/tasks/tick = { \"delay\": 1, \"instanceData\": { \"what\": \"x\" } }\n"
            + "/config/timer/tasks/watch = { \"delay\": 1, \"instanceData\": { \"fileName\": \"watched.txt\",\n"
            + "    \"receiverURL\": \"" + base + "/receive.groovy?fail=1\", \"maxDelay\": 1 } }\n"
            + "/config/timer/tasks/bounded = { \"delay\": 3600, \"instanceData\": { \"fileName\": \"other.txt\",\n"
            + "    \"receiverURL\": \"" + base + "/always.groovy\", \"maxRetries\": 2, \"maxDelay\": 1 } }\n"
            + "/config/handlers += [ { \"events\": \"timer\", \"handler\": \"tick.groovy\", \"conditions\": \"/event/_taskName == tick\" },\n"
            + "    { \"events\": \"stop\", \"handler\": \"tick.groovy\" } ]\n");
        // onStop writes the tick count to a file named ticks under the app root.
        write("app/scripts/tick.groovy", "def onTimer() { app.ticks = (app.ticks[] ?: 0) + 1; app.what = event.what[] }\n"
            + "def onStop() { new File(config.root[], 'ticks').text = app.ticks[] }\n");
        write("watched.txt", "a");
        write("other.txt", "b");
        // With fail set, the first call marks app.failed and answers 503, so the kicker has to
        // retry. Later calls append the request body to app.kicks.
        write("public/receive.groovy", "if (request.params.fail[] && !app.failed[]) { app.failed = true; request.status = 503 }\n"
            + "else { app.kicks = (app.kicks[] ?: []) + request.input[].text }\n");
        // Counts each call and always answers 500, so app.always equals the number of tries.
        write("public/always.groovy", "app.always = (app.always[] ?: 0) + 1; request.status = 500");
        write("public/state.groovy", "print \"${app.ticks[]} ${app.what[]}|${app.always[]}|${app.kicks[]}\"");
        write("public/stop.groovy", "zpost('/app#stop', true)");
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        // The test has normally stopped the app already; destroy has no effect on an exited
        // process and ends a server left running by a failed test.
        zero.destroy();
        zero.waitFor(30, TimeUnit.SECONDS);
    }

    static String[] state() throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/state.groovy")).build(),
            HttpResponse.BodyHandlers.ofString()).body().split("\\|");
    }

    /** Polls the state for up to 30 s until part i contains the text; returns the state. */
    static String[] waitFor(int i, String text) throws Exception {
        String[] s = state();
        // 150 polls of 200 ms make up the 30 s. The last state is returned even if the text never
        // appears, so the caller's assertion shows it.
        for (int n = 0; n < 150 && !s[i].contains(text); n++) {
            Thread.sleep(200);
            s = state();
        }
        return s;
    }

    @Test
    void timerTasksRepeatAndStopWithTheServer() throws Exception {
        // the file kicker: a kick when the file is first seen (after one failed try), another when it changes
        String[] s = waitFor(2, "file found");
        assertTrue(s[2].contains("\"msg\":\"file found\"") && s[2].contains("\"kickerName\":\"watch\""), s[2]);
        // Moving the modification time 10 s ahead counts as a change without rewriting the file.
        Files.setLastModifiedTime(app.resolve("watched.txt"), FileTime.fromMillis(System.currentTimeMillis() + 10000));
        s = waitFor(2, "file updated");
        assertTrue(s[2].contains("\"msg\":\"file updated\""), s[2]);
        // the tick task ran once a second meanwhile
        assertTrue(Integer.parseInt(s[0].split(" ")[0]) >= 2, s[0]);
        assertTrue(s[0].endsWith(" x"), s[0]);
        // a receiver that always fails gets maxRetries tries and no more
        assertEquals("2", s[1]);
        client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/stop.groovy")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
        // Exit code 0 and the ticks file together show that the stop event handler ran during
        // shutdown.
        assertEquals(0, zero.exitValue());
        assertTrue(Files.exists(app.resolve("ticks")));
    }
}
