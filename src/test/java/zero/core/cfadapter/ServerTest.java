/*
 * Starts zero once for all tests as a separate process on two free loopback ports, with an
 * application written into a temporary directory: a generated PKCS12 key for HTTPS, a config file,
 * Groovy scripts, templates, an error page and a REST resource. Tests talk to it over HTTP with
 * one shared HTTP/1.1 client through send, or over a raw socket through raw, and check status
 * codes, headers and bodies. State the server keeps between requests, such as app.items, user
 * sessions and storage, is shared by all tests, so each test uses its own scripts and paths. stop
 * ends the run by requesting a script that posts the stop event, then checks the exit code, the
 * run log and the file the stop handler writes.
 */
package zero.core.cfadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;
import zero.core.security.util.XOREncoder;

/** zero run in an application, over HTTP and HTTPS on loopback. */
class ServerTest {
    /**
     * Application root, created once for the class since the field is static; every file the tests
     * write lives under it.
     */
    @TempDir static Path app;
    /**
     * Ports picked before the config is written; send and raw use the HTTP one, only the https
     * test uses the other.
     */
    static int port, sslPort;
    /**
     * The running zero process, started in run and ended through the stop script in stop.
     */
    static Process zero;
    /**
     * Forced to HTTP/1.1, since the client otherwise tries an HTTP/2 upgrade on plain http
     * connections.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        sslPort = TestApps.freePort();
        write(".zero/private/resolved.properties", TestApps.resolved("web"));
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", app.resolve("ks.p12").toString(),
            "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "web", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        // A nonzero exit would leave no key store, so setup fails here before writing the config.
        assertEquals(0, keytool.waitFor());
        // The key store password goes into the config encoded by XOREncoder, while the https test
        // loads the store with the plain one. The context root /ctx prefixes every path requested
        // below, and the handler entry binds started.groovy to the startDaemon and stop events.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/https/port = " + sslPort + "\n"
            + "/config/https/sslconfig = { \"keyStore\": \"ks.p12\", \"keyStoreType\": \"PKCS12\", \"keyStorePassword\": \""
            + XOREncoder.encode("secret") + "\" }\n"
            + "/config/contextRoot = \"/ctx\"\n/config/fileserver/directoryBrowsing = true\n/config/requestLogging = true\n"
            + "/config/handlers += [ { \"events\": [\"startDaemon\", \"stop\"], \"handler\": \"" + app.resolve("app/started.groovy") + "\" } ]\n");
        // onStartDaemon stores a flag that echo.groovy prints, proving the event ran; onStop
        // writes the event's counter and timeout to a file that stop reads back as 0 and 30000.
        write("app/started.groovy", "def onStartDaemon() { zput('/app/started', 'yes') }\n"
            + "def onStop() { new File(config.root[], 'stopped').text = \"${event.counter[]} ${event.timeout[]}\" }\n");
        write("public/index.html", "<p>home</p>");
        write("public/docs/a.txt", "a");
        // On GET, echo copies the X-In request header into X-Echo, sets a cookie and status 202,
        // and prints the name parameter, a call into app/scripts/Util and the startup flag; on
        // POST it prints two parameters and the length of the raw input.
        write("public/echo.groovy", "def onGET() {\n request.headers.out.'X-Echo' = request.headers.in.'X-In'[]\n"
            + " request.cookies.out = [new zero.core.cookie.Cookie('c', 'v')]\n request.status = 202\n"
            + " print \"get ${request.params.name[]} ${Util.twice(2)} ${app.started[]}\"\n}\n"
            + "def onPOST() { print \"post ${request.params.a[]} ${request.params.b[]} ${request.input[].text.length()}\" }\n");
        write("public/plain.groovy", "print 'plain ' + request.method[]");
        write("public/uri.groovy", "print getRelativeUri('x.gt', [q: 'a&b'])");
        write("public/hello.gt", "<b>Hello <%= request.params.who[] %></b>");
        // user is per session and storage is written to disk, so a request carrying the session
        // cookie counts up and the stored map appears as a file under zones.
        write("public/count.groovy", "user.n = (user.n[] ?: 0) + 1\nstorage.last = [n: user.n[]]\nprint user.n[]");
        // request.view comes from the v parameter: JSON and XML render the outputs set here, any
        // other value names a view template.
        write("public/view.groovy", "request.view = request.params.v[]\nrequest.json.output = [a: 1]\n"
            + "request.xml.output = [a: 1]\nrender()");
        write("public/inv.groovy", "logger.info { 'invoking' }; print invokeTemplate('page.gt')");
        write("app/views/page.gt", "page <%= request.params.v[] %>");
        write("app/scripts/Util.groovy", "class Util { static int twice(int i) { 2 * i } }");
        write("app/errors/error404.gt", "missing <%= request.status[] %>");
        // Handler for /resources/items; create keys a new item by map size plus one, so two posts
        // on an empty map give keys 1 and 2, and items persist in app.items between requests.
        write("app/resources/items.groovy", "def all() { app.items[] ?: [:] }\n"
            + "def onList() { request.view = 'JSON'; request.json.output = all(); render() }\n"
            + "def onRetrieve() { request.view = 'JSON'; request.json.output = all()[request.params.itemsId[]]; render() }\n"
            + "def onCreate() { def m = all(); m[String.valueOf(m.size() + 1)] = request.input[].text; app.items = m; request.status = 201 }\n"
            + "def onUpdate() { def m = all(); m[request.params.itemsId[]] = request.input[].text; app.items = m; request.status = 204 }\n"
            + "def onDelete() { def m = all(); m.remove(request.params.itemsId[]); app.items = m; request.status = 204 }\n");
        // zlist of /storage/a should list only /storage/a/x, not the sibling /storage/z.
        write("public/list.groovy", "zput('/storage/z', 1)\nzput('/storage/a/x', 2)\nprint zlist('/storage/a')");
        // With a bean parameter it stores a UUID object; without one it prints the stored value.
        write("public/keep.groovy", "if (request.params.bean[]) zput('/storage/a/x', UUID.randomUUID()) else print zget('/storage/a/x')");
        // Posting the stop event makes the server shut down, which lets stop check the stop
        // handler and the exit code instead of killing the process.
        write("public/stop.groovy", "zpost('/app#stop', true)");
        zero = TestApps.run(app, "HTTPS");
    }

    @AfterAll
    static void stop() throws Exception {
        send("GET", "/ctx/stop.groovy", null);
        // Waits up to 30 seconds for the process to exit after the stop request.
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, zero.exitValue());
        assertTrue(Files.readString(app.resolve("run.log")).contains("no longer listening"));
        // The stop handler wrote the event's counter and timeout separated by a space.
        assertEquals("0 30000", Files.readString(app.resolve("stopped")));
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Guarded because the builder rejects an empty header list; names and values alternate in
        // headers.
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Raw requests on one socket; returns all that the server answered until it closed. */
    static String raw(String requests) throws Exception {
        // Writes every request at once on one connection and reads until the server closes it, so
        // the last request must carry Connection: close or the read blocks.
        try (Socket s = new Socket("127.0.0.1", port)) {
            // ISO-8859-1 maps each char to one byte and back, so the strings match the bytes on
            // the wire.
            s.getOutputStream().write(requests.getBytes(StandardCharsets.ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void runWritesPidAndStartsTheDaemon() throws Exception {
        // The pid file holds the pid of the launched process.
        assertEquals(String.valueOf(zero.pid()), Files.readString(app.resolve("logs/zero.pid")).trim());
        // The trailing yes is the flag stored by the startDaemon handler.
        assertTrue(send("GET", "/ctx/echo.groovy", null).body().endsWith(" yes"));
    }

    @Test
    void staticFiles() throws Exception {
        HttpResponse<String> r = send("GET", "/ctx/index.html", null);
        assertEquals(200, r.statusCode());
        assertEquals("<p>home</p>", r.body());
        assertEquals("text/html", r.headers().firstValue("Content-Type").get());
        String etag = r.headers().firstValue("ETag").get();
        String modified = r.headers().firstValue("Last-Modified").get();
        // A matching ETag or an unchanged Last-Modified gives 304; If-Unmodified-Since passes with
        // the current date but gives 412 for the epoch, as does If-Match with a different tag.
        assertEquals(304, send("GET", "/ctx/index.html", null, "If-None-Match", etag).statusCode());
        assertEquals(304, send("GET", "/ctx/index.html", null, "If-Modified-Since", modified).statusCode());
        assertEquals(200, send("GET", "/ctx/index.html", null, "If-Unmodified-Since", modified).statusCode());
        assertEquals(412, send("GET", "/ctx/index.html", null, "If-Unmodified-Since", "Thu, 01 Jan 1970 00:00:00 GMT").statusCode());
        assertEquals(412, send("GET", "/ctx/index.html", null, "If-Match", "\"other\"").statusCode());
        // The context root itself serves index.html.
        assertEquals("<p>home</p>", send("GET", "/ctx/", null).body());
        // A directory path without a trailing slash redirects to the slash form, which then lists
        // the directory because directoryBrowsing is on.
        r = send("GET", "/ctx/docs", null);
        assertEquals(301, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/ctx/docs/"));
        assertTrue(send("GET", "/ctx/docs/", null).body().contains("a.txt"));
        // Static files take no POST; the 405 body is the built-in error page, since only
        // error404.gt is defined.
        r = send("POST", "/ctx/index.html", "x");
        assertEquals(405, r.statusCode());
        assertTrue(r.body().contains("<h1>Error 405</h1>"));
        // The 404 body comes from app/errors/error404.gt, which prints the status.
        r = send("GET", "/ctx/nothing", null);
        assertEquals(404, r.statusCode());
        assertEquals("missing 404", r.body());
        // With a JSON content type on the request, the 404 comes back as a JSON object rather than
        // the template.
        r = send("GET", "/ctx/nothing", null, "Content-Type", "application/json");
        assertEquals(404, r.statusCode());
        assertTrue(r.body().startsWith("{\"status\": 404"), r.body());
        // A path outside the context root /ctx is answered with 400.
        assertEquals(400, send("GET", "/other", null).statusCode());
    }

    @Test
    void groovyScriptsAndTemplates() throws Exception {
        HttpResponse<String> r = send("GET", "/ctx/echo.groovy?name=bob", null, "X-In", "in");
        assertEquals(202, r.statusCode());
        assertEquals("in", r.headers().firstValue("X-Echo").get());
        assertTrue(r.headers().firstValue("Set-Cookie").get().startsWith("c=v"));
        assertEquals("get bob 4 yes", r.body());
        // The form body supplies b while a comes from the query string; only the prefix of the
        // output is checked, not the input length.
        assertTrue(send("POST", "/ctx/echo.groovy?a=1", "b=two&x", "Content-Type",
            "application/x-www-form-urlencoded").body().startsWith("post 1 two"));
        // A single multipart field b with value m, closed by the final boundary.
        String multipart = "--XX\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nm\r\n--XX--\r\n";
        assertTrue(send("POST", "/ctx/echo.groovy?a=2", multipart, "Content-Type", "multipart/form-data; boundary=XX")
            .body().startsWith("post 2 m"));
        // A file part whose filename holds a semicolon, sent before the field, and a charset after
        // the boundary parameter must not disturb parsing of the field that follows.
        String upload = "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"x;y.txt\"\r\n\r\nz\r\n" + multipart;
        assertTrue(send("POST", "/ctx/echo.groovy?a=3", upload, "Content-Type", "multipart/form-data; boundary=XX; charset=UTF-8")
            .body().startsWith("post 3 m"));
        assertEquals("plain GET", send("GET", "/ctx/plain.groovy", null).body());
        // getRelativeUri percent-encodes the ampersand in the query value as %26.
        assertEquals("x.gt?q=a%26b", send("GET", "/ctx/uri.groovy", null).body());
        assertEquals("<b>Hello ann</b>", send("GET", "/ctx/hello.gt?who=ann", null).body());
    }

    @Test
    void chunkedBodyAndKeepAlive() throws Exception {
        // One connection carries a chunked POST with 3 and then 2 body bytes, then a second
        // request with Connection: close so the server ends the connection and raw returns.
        String answer = raw("POST /ctx/echo.groovy?a=c HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n"
            + "3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n"
            + "GET /ctx/plain.groovy HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
        // b is null for a chunked body that is not a form, and the input length is 3 + 2 = 5.
        assertTrue(answer.contains("post c null 5"), answer);
        assertTrue(answer.contains("plain GET"), answer);
    }

    @Test
    void views() throws Exception {
        // Whitespace is stripped so the comparison ignores how the JSON is laid out.
        assertEquals("{\"a\":1}", send("GET", "/ctx/view.groovy?v=JSON", null).body().replaceAll("\\s", ""));
        assertTrue(send("GET", "/ctx/view.groovy?v=XML", null).body().contains("<a>1</a>"));
        // A v that names a template renders app/views/page.gt, which prints v itself.
        assertEquals("page page.gt", send("GET", "/ctx/view.groovy?v=page.gt", null).body());
        // invokeTemplate renders the same template from a script and returns its text.
        assertEquals("page x", send("GET", "/ctx/inv.groovy?v=x", null).body());
    }

    @Test
    void restResources() throws Exception {
        // Items start empty, so the two creates get ids 1 and 2.
        assertEquals(201, send("POST", "/ctx/resources/items", "first").statusCode());
        assertEquals(201, send("POST", "/ctx/resources/items", "second").statusCode());
        // Retrieve renders the stored string as JSON, hence the quotes.
        assertEquals("\"first\"", send("GET", "/ctx/resources/items/1", null).body());
        assertEquals(204, send("PUT", "/ctx/resources/items/1", "changed").statusCode());
        // X-Method-Override turns this POST into a DELETE of item 2, leaving only the updated item
        // 1.
        assertEquals(204, send("POST", "/ctx/resources/items/2", "", "X-Method-Override", "DELETE").statusCode());
        assertEquals("{\"1\":\"changed\"}", send("GET", "/ctx/resources/items", null).body().replaceAll("\\s", ""));
    }

    @Test
    void userSessionAndStorage() throws Exception {
        HttpResponse<String> r = send("GET", "/ctx/count.groovy", null);
        assertEquals("1", r.body());
        // The session cookie is zsessionid; only its name=value part before the first semicolon is
        // sent back.
        String session = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("zsessionid=")).findFirst().get();
        assertEquals("2", send("GET", "/ctx/count.groovy", null, "Cookie", session.split(";")[0]).body());
        // Without the cookie a new session starts and counts from 1 again.
        assertEquals("1", send("GET", "/ctx/count.groovy", null).body());
        // The storage map set by count.groovy is written to a last.json file somewhere under
        // zones.
        try (var files = Files.walk(app.resolve("zones"))) {
            assertTrue(files.anyMatch(p -> p.toString().contains("storagezoneStore") && p.toString().endsWith("last.json")));
        }
        // requestLogging in the config makes request-log files appear in logs.
        try (var files = Files.list(app.resolve("logs"))) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("request-log")));
        }
    }

    @Test
    void storageListStaysUnderItsPath() throws Exception {
        assertEquals("[/storage/a/x]", send("GET", "/ctx/list.groovy", null).body());
        // a value that storage cannot encode leaves the stored one
        send("GET", "/ctx/keep.groovy?bean=1", null);
        // The 2 that list.groovy stored earlier in this test is still what keep.groovy prints.
        assertEquals("2", send("GET", "/ctx/keep.groovy", null).body());
    }

    @Test
    void https() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Trusts exactly the certificate in the generated store, so the handshake needs no default
        // trust roots.
        try (InputStream in = new FileInputStream(app.resolve("ks.p12").toFile())) { ks.load(in, "secret".toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpClient secure = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
        // Connects to the IP address that the certificate's subject alternative name lists.
        HttpResponse<String> r = secure.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + sslPort + "/ctx/plain.groovy")).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals("plain GET", r.body());
    }
}
