/*
 * Starts a real application that uses the zero.acf module through the zero launcher and checks its
 * filtering over HTTP. Setup writes the module resolution, a config that puts ACFHandler and a
 * basic-auth SecurityHandler with CSRF protection on /members paths, a rewrite rule file and
 * Groovy pages. It then creates a user and starts the server on a free port, and teardown asks the
 * application to stop itself. All tests share one server and one client, so cookies set by one
 * request go with the next.
 */
package zero.acf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;

/** zero run in an application that uses the zero.acf module: ACFHandler filters requests and responses. */
class AcfServerTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    /**
     * The CookieManager keeps the session cookie between the redirect and the requests that follow
     * it.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        String home = new File("").getAbsolutePath();
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.acf=006_acf"));
        // For /members paths the ACF handler filters text/html responses through the rules in
        // csrf.xml, and the security handler requires basic authentication with CSRF protection.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/handlers += [\n"
            + " { \"events\": \"requestBegin\", \"handler\": \"zero.acf.handler.ACFHandler.class\", \"conditions\": \"/request/path =~ /members(/.*)?\",\n"
            + "   \"instanceData\": { \"target\": \"RESPONSE\", \"contentType\": [\"text/html\"], \"filterJsonDuringEncode\": false, \"filterRuleFile\": \"csrf.xml\" } },\n"
            + " { \"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", \"conditions\": \"/request/path =~ /members(/.*)?\",\n"
            + "   \"instanceData\": { \"authType\": \"basic\", \"groups\": [ \"ALL_AUTHENTICATED_USERS\" ], \"csrfProtect\": true } } ]\n");
        // Declares the CSRFProtectedUriRewriter rule for form action attributes that the handler
        // config names as its filter rule file.
        write("config/csrf.xml", "<acf-policy><filter-rule name=\"csrf\" class=\"zero.acf.csrf.CSRFProtectedUriRewriter\"><target scope=\"/\">"
            + "<rule tag=\"form\" attribute=\"action\" enc-type=\"form\"/></target></filter-rule></acf-policy>");
        write("public/members/page.groovy", "def onGET() { print '<form method=\"post\" action=\"/members/page.groovy\"><input name=\"t\"></form>' }\n"
            + "def onPOST() { print \"posted ${request.params.t[]}\" }\n");
        // The user must exist before the server starts; a nonzero exit of zero user create fails
        // setup here.
        assertEquals(0, new ProcessBuilder(home + "/zero", "user", "create", "ann", "secret").directory(app.toFile())
            .redirectErrorStream(true).redirectOutput(app.resolve("user.log").toFile()).start().waitFor());
        write("public/page.groovy", "print \"<p>Hi ${request.params.name[]}</p><script>alert(1)</script>"
            + "<a href='javascript:x()' onclick='y()'>l</a>\"");
        write("public/data.groovy", "def onGET() { request.view = 'JSON'; request.json.output = [a: '<b onmouseover=x()>hi</b>', "
            + "u: 'javascript:alert(1)']; render() }\ndef onPOST() { print request.input[].text }\n");
        // Requested by stop, so the application ends its own process.
        write("public/stop.groovy", "zpost('/app#stop', true)");
        // Waits up to 30 s for the text listening in run.log.
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        // Stops through the application itself, then allows 30 s for the process to exit.
        send("GET", "/stop.groovy", null);
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as name, value pairs.
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void htmlResponseAndParamsAreFiltered() throws Exception {
        HttpResponse<String> r = send("GET", "/page.groovy?name=%3Cimg%20src=x%20onerror=alert(1)%3E", null);
        // The injected img keeps its tag but its handler value is emptied, the script element is
        // dropped, and the javascript: href and onclick are emptied.
        assertEquals("<p>Hi <img src=\"x\" onerror=\"\"></p><a href=\"\" onclick=\"\">l</a>", r.body());
        // Content-Length must match the filtered body, not the length of the script's own output.
        assertEquals(String.valueOf(r.body().length()), r.headers().firstValue("Content-Length").get());
    }

    @Test
    void jsonStringsAreFilteredBothWays() throws Exception {
        // Whitespace is stripped before comparing so only the content is checked; the handler
        // attribute is emptied and the javascript: prefix dropped.
        assertEquals("{\"a\":\"<b onmouseover=\\\"\\\">hi</b>\",\"u\":\"alert(1)\"}",
            send("GET", "/data.groovy", null).body().replaceAll("\n\\s*", ""));
        // Incoming JSON strings are filtered too, while a text/plain body reaches the script
        // unchanged.
        assertEquals("{\"x\":\"ok\"}", send("POST", "/data.groovy", "{\"x\":\"<script>a()</script>ok\"}",
            "Content-Type", "application/json").body().replaceAll("\\s", ""));
        assertEquals("plain body", send("POST", "/data.groovy", "plain body", "Content-Type", "text/plain").body());
    }

    @Test
    void formsGetTheCsrfTokenThatProtectedPostsNeed() throws Exception {
        String auth = "Basic " + java.util.Base64.getEncoder().encodeToString("ann:secret".getBytes());
        HttpResponse<String> r = send("GET", "/members/page.groovy", null, "Authorization", auth);
        // HttpClient does not follow redirects by default, so the 302 Location is requested by
        // hand with its raw path and query.
        assertEquals(302, r.statusCode());
        String page = send("GET", URI.create(r.headers().firstValue("Location").get()).getRawPath() + "?"
            + URI.create(r.headers().firstValue("Location").get()).getRawQuery(), null, "Authorization", auth).body();
        // The page must carry the hidden Pzcsrf field that the rewriter adds to the form.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<INPUT type=\"hidden\" name=\"Pzcsrf\" value=\"([^\"]+)\">").matcher(page);
        assertTrue(m.find(), page);
        // With the token the post reaches onPOST; without it the same post is refused with 403.
        assertEquals("posted 1", send("POST", "/members/page.groovy", "t=1&Pzcsrf=" + m.group(1), "Authorization", auth,
            "Content-Type", "application/x-www-form-urlencoded").body());
        assertEquals(403, send("POST", "/members/page.groovy", "t=1", "Authorization", auth,
            "Content-Type", "application/x-www-form-urlencoded").statusCode());
    }
}
