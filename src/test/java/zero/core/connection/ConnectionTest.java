/*
 * Runs zero as a separate process on a free loopback port, launched through a task that first
 * makes an outbound request to a local JDK HttpServer and then starts the server in the same
 * process. Scripts in the application use the connection API to reach the server itself, a file,
 * an event, a GreenMail SMTP server and a forward proxy, and the tests fetch those scripts and
 * split the pipe-separated results they print. The HttpServer and GreenMail start in run before
 * zero and stop in stop; the lock test works on files alone, with LockingFileInputStream.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import zero.TestApps;
import zero.core.utils.file.LockingFileInputStream;

/** Outbound connections from the scripts of an application that zero runs, to itself on loopback. */
class ConnectionTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    /**
     * Local HTTP server on a system-chosen port that serves both as the early target and as the
     * forward proxy.
     */
    static HttpServer early;
    static GreenMail mail;
    /**
     * Set on the server's handler thread and read by the test thread, hence volatile.
     */
    static volatile String earlyRequest;
    static HttpClient client = HttpClient.newHttpClient();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        early = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        early.createContext("/", x -> {
            earlyRequest = x.getRequestMethod() + " " + x.getRequestURI();
            // A length of 2 fixes the content length to the two bytes of ok.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("ok".getBytes());
            x.close();
        });
        // as a forward proxy: the request names the whole URL; the answer comes in chunks
        early.createContext("/p", x -> {
            // A length of 0 makes the JDK server send the body chunked; each digit is flushed on
            // its own.
            x.sendResponseHeaders(200, 0);
            for (int i = 0; i < 3000; i++) {
                x.getResponseBody().write(("" + i % 10).getBytes());
                x.getResponseBody().flush();
            }
            // Appends the request URI as received, which for a proxied request is the absolute
            // URL, and the Host header.
            x.getResponseBody().write((" " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Host")).getBytes());
            x.close();
        });
        early.start();
        // SMTP listens on another free loopback port, which the config gives as the connection
        // default.
        mail = new GreenMail(new ServerSetup(TestApps.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        port = TestApps.freePort();
        String base = "http://127.0.0.1:" + port;
        // Absolute path of the working directory, used to locate the zero launcher.
        String home = new File("").getAbsolutePath();
        write(".zero/private/resolved.properties", TestApps.resolved("web"));
        String logger = "zero.core.connection.handlers.logger.SimpleDestinationLoggerHandler";
        // Any URL under /alias/ is sent to t.groovy through two logger handlers that post to
        // log.groovy with h=1 and h=2; transmit.groovy handles the transmit event.
        write("config/zero.config", "/config/http/port = " + port + "\n"
            + "/config/connection/defaults/smtp/hostname = \"127.0.0.1\"\n/config/connection/defaults/smtp/port = " + mail.getSmtp().getPort() + "\n"
            + "/config/handlers += [ { \"events\": \"transmit\", \"handler\": \"transmit.groovy\" } ]\n"
            + "/config/connection/destinations = { \"" + base + "/alias/*\": { \"connection\": { \"target\": \"" + base + "/t.groovy\" },\n"
            + "  \"handlers\": [ { \"class\": \"" + logger + "\", \"config\": { \"destination\": \"" + base + "/log.groovy?h=1\" } },\n"
            + "                { \"class\": \"" + logger + "\", \"config\": { \"destination\": \"" + base + "/log.groovy?h=2\" } } ] } }\n");
        // a task that connects out before it starts the server in the same process
        write("app/tasks/early.groovy", "zero.core.connection.Connection.doGET('http://127.0.0.1:" + early.getAddress().getPort()
            + "/before?run=1').responseBodyAsString\nnew zero.core.tasks.Run().onCliTask()\n");
        // On GET, t sets header X-T and prints n and the X-In header; on POST it answers 201 with
        // the body length, its first three characters and the Transfer-Encoding header.
        write("public/t.groovy", "def onGET() { request.headers.out.'X-T' = 'yes'; print \"get ${request.params.n[]} ${request.headers.in.'X-In'[]}\" }\n"
            + "def onPOST() { request.status = 201; def t = request.input[].text; print \"post ${t.length()} ${t.take(3)} ${request.headers.in.'Transfer-Encoding'[]}\" }\n");
        // Each logger call appends its h value and whether the logged text holds a request body
        // path, which tells request logs from response logs.
        write("public/log.groovy", "app.log = (app.log[] ?: []) + (request.params.h[] + ':' + request.input[].text.contains('/connection/request/body'))\n");
        write("public/logged.groovy", "print app.log[]");
        // call.groovy prints a pipe after each of six requests: a GET, a POST with a fixed body
        // and header, a 5000 × 10 = 50000-byte streamed POST, a GET that yields 404, a GET through
        // the alias, and one to a free port where nothing listens.
        write("public/call.groovy", "import zero.core.connection.*\n"
            + "def r = Connection.doGET('" + base + "/t.groovy?n=a')\n"
            + "print \"${r.responseStatus} ${r.getResponseHeader('x-t')} ${r.responseBodyAsString}|\"\n"
            + "def c = new Connection('" + base + "/t.groovy', Connection.Operation.POST)\n"
            + "c.addRequestHeader('X-In', 'in')\nc.setRequestBody('abcdef')\nr = c.response\n"
            + "print \"${r.responseStatus} ${r.responseBodyAsString}|\"\n"
            + "c = new Connection('" + base + "/t.groovy', Connection.Operation.POST)\n"
            + "def os = c.requestBodyOutputStream\n(1..5000).each { os.write('0123456789'.bytes) }\nos.close()\n"
            + "print \"${c.response.responseStatus} ${c.response.responseBodyAsString}|\"\n"
            + "r = Connection.doGET('" + base + "/nothing')\nprint \"${r.responseStatus}|\"\n"
            + "r = Connection.doGET('" + base + "/alias/x?n=b')\nprint \"${r.responseStatus} ${r.responseBodyAsString}|\"\n"
            + "try { Connection.doGET('http://127.0.0.1:" + TestApps.freePort() + "/').responseStatus } catch (ConnectionException e) { print 'refused' }\n");
        // Answers each transmit event with status 200 and a body echoing the operation, target and
        // body, which is what the event: connection returns.
        write("app/scripts/transmit.groovy", "def onTransmit() { connection.response.status = 200\n"
            + " connection.response.body = \"${connection.request.operation[]} ${connection.request.target[]} ${connection.request.body[]}\" }\n");
        // PUT writes one and a space to the file and POST appends two; then comes a POST to
        // event:greet and a mail with to, cc and bcc recipients and an attachment, whose status is
        // cut to three characters.
        write("public/other.groovy", "import zero.core.connection.*\n"
            + "def c = new Connection('file:~/data/x.txt', Connection.Operation.PUT); c.setRequestBody('one '); c.response.responseStatus\n"
            + "c = new Connection('file:~/data/x.txt', Connection.Operation.POST); c.setRequestBody('two'); c.response.responseStatus\n"
            + "print Connection.doGET('file:~/data/x.txt').responseBodyAsString + '|'\n"
            + "def r = Connection.doPOST('event:greet', 'ann')\nprint \"${r.responseStatus} ${r.responseBodyAsString}|\"\n"
            + "def m = new EmailConnection('a@example.com'); m.addCcRecipient('c@example.com'); m.addBccRecipient('b@example.com')\n"
            + "m.setFromAddress('z@example.com'); m.setSubject('Hi'); m.setContent('body text', 'text/plain; charset=UTF-8')\n"
            + "m.addAttachment('<a/>', 'text/xml', 'r.xml')\nprint m.send().responseStatus.take(3)\n");
        // The target host cannot resolve, so the answer can only come from the proxy set on this
        // connection; the script prints the body length and what follows the 3000 digits.
        write("public/proxied.groovy", "def c = new zero.core.connection.Connection('http://example.invalid/p?q=1', zero.core.connection.Connection.Operation.GET)\n"
            + "c.setProtocolConfiguration('http', [proxyHost: '127.0.0.1', proxyPort: " + early.getAddress().getPort() + "])\n"
            + "def b = c.response.responseBodyAsString\nprint b.length() + b.substring(3000)\n");
        // Runs the launcher with the early task from the application directory, sending all output
        // to run.log.
        zero = new ProcessBuilder(home + "/zero", "early").directory(app.toFile()).redirectErrorStream(true)
            .redirectOutput(app.resolve("run.log").toFile()).start();
        // Polls run.log at most 150 times at 200 ms, about 30 seconds, for the listening message;
        // a timeout fails nothing here, the first test checks the log.
        for (int i = 0; i < 150 && !Files.readString(app.resolve("run.log")).contains("listening"); i++) {
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // zero is ended by destroy, so no stop event is posted.
        early.stop(0);
        mail.stop();
        zero.destroy();
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void connectionBeforeTheServerStarts() throws Exception {
        // The early task's request reached the JDK handler, which recorded method and URI.
        assertEquals("GET /before?run=1", earlyRequest);
        assertTrue(Files.readString(app.resolve("run.log")).contains("listening"), Files.readString(app.resolve("run.log")));
    }

    @Test
    void httpFromAScript() throws Exception {
        String[] r = get("/call.groovy").split("\\|");
        // The response header comes back as a list, hence [yes]; X-In is absent from this GET.
        assertEquals("200 [yes] get a null", r[0]);
        assertEquals("201 post 6 abc null", r[1]);
        // The body written through requestBodyOutputStream arrives chunked, all 50000 bytes.
        assertEquals("201 post 50000 012 chunked", r[2]);
        assertEquals("404", r[3]);
        // The alias request reaches t.groovy, but its n parameter arrives as null.
        assertEquals("200 get null null", r[4]);
        assertEquals("refused", r[5]);
        // both handlers of the destination, requests in order and responses in reverse
        assertEquals("[1:true, 2:true, 2:false, 1:false]", get("/logged.groovy"));
    }

    @Test
    void fileEventAndMail() throws Exception {
        String[] r = get("/other.groovy").split("\\|");
        // The same text is both read back through the connection and found in data/x.txt under the
        // app directory.
        assertEquals("one two", r[0]);
        assertEquals("one two", Files.readString(app.resolve("data/x.txt")));
        // The event connection's answer is the body built by transmit.groovy.
        assertEquals("200 POST event:greet ann", r[1]);
        // 250 is the SMTP success reply code.
        assertEquals("250", r[2]);
        MimeMessage[] received = mail.getReceivedMessages();
        // GreenMail keeps one copy per recipient.
        assertEquals(3, received.length); // a, c and b
        MimeMessage m = received[0];
        assertEquals("Hi", m.getSubject());
        assertEquals("z@example.com", m.getFrom()[0].toString());
        assertEquals("a@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("c@example.com", m.getRecipients(Message.RecipientType.CC)[0].toString());
        // The Bcc recipient receives a copy but is not listed in the headers.
        assertEquals(null, m.getRecipients(Message.RecipientType.BCC));
        MimeMultipart parts = (MimeMultipart) m.getContent();
        // The text content and the attachment form a two-part multipart body.
        assertEquals(2, parts.getCount());
        assertEquals("body text", parts.getBodyPart(0).getContent().toString().trim());
        assertEquals("r.xml", parts.getBodyPart(1).getFileName());
    }

    @Test
    void sharedReadLockOutlivesTheStreamThatTookIt() throws Exception {
        Path f = Files.writeString(app.resolve("locked.txt"), "x");
        // Two streams on the same file each take a shared read lock.
        LockingFileInputStream a = new LockingFileInputStream(f.toString()), b = new LockingFileInputStream(f.toString());
        assertTrue(a.attemptFileLock() && b.attemptFileLock());
        // Closing the first stream must leave the lock held for the second.
        a.close();
        try (FileChannel c = FileChannel.open(f, StandardOpenOption.WRITE)) {
            // The JVM still holds a lock on the file, so a lock from the same process overlaps and
            // throws instead of blocking.
            assertThrows(OverlappingFileLockException.class, () -> c.tryLock());
            b.close();
            // Once b closes no lock remains, and an exclusive lock succeeds.
            c.tryLock().release();
        }
    }

    @Test
    void forwardProxyAndChunkedResponse() throws Exception {
        // 3000 digits plus a 51-character tail give 3051; the proxy saw the absolute URL and a
        // Host header with the default port 80 added.
        assertEquals("3051 http://example.invalid:80/p?q=1 example.invalid:80", get("/proxied.groovy"));
    }
}
