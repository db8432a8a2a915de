/*
 * Drives a full OpenID login against an application started with the zero script, with an
 * in-process HTTP server playing the identity provider. That server answers three kinds of
 * request. Any path other than /op gets an identity page that names the endpoint. A GET to /op
 * signs an id_res answer and redirects back to its return_to. A POST to /op checks a
 * check_authentication request by recomputing the signature. The application and the test's client
 * both reach that server as an HTTP proxy. The test follows each redirect by hand, then replays
 * and tampers with the final answer and expects the application to refuse it.
 */
package zero.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zero.TestApps;

/**
 * OpenID login through the relying party (014) with the example resolver and user service (024). The
 * provider idprovider.example is a stand-in in this test: an HTTP server on loopback that both the
 * application (through its http.proxyHost setting) and the test's browser reach as a proxy.
 */
class OpenIdTest {
    /**
     * Static, so JUnit makes one directory for the whole class; the setup, the running application
     * and the test all use it.
     */
    @TempDir static Path app;
    /**
     * Chosen once in run; it goes into the application's config, and send prefixes relative paths
     * with it.
     */
    static int port;
    static Process zero;
    static HttpServer provider;
    /**
     * Announced both in identity pages and as openid.op_endpoint; its host is reached only through
     * the proxy routing set up in run and browser.
     */
    static final String OP = "http://idprovider.example/op";
    /**
     * One HMAC key serves both for signing answers and for checking them, so check_authentication
     * passes only if no signed field changed in between.
     */
    static final byte[] SECRET = "provider secret".getBytes(StandardCharsets.UTF_8);
    /**
     * Appended to each response nonce, so two answers given in the same second still get different
     * nonces.
     */
    static final AtomicInteger nonce = new AtomicInteger();

    /**
     * Parses form-encoded text into an ordered map. A null string gives an empty map, and a pair
     * with no '=' or an empty name (index 0 or less) is dropped. A repeated name keeps its last
     * value. For example, "a=1&b=x%3Dy" gives {a=1, b=x=y}.
     */
    static Map<String, String> query(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : q == null ? new String[0] : q.split("&")) {
            int i = p.indexOf('=');
            // The split is at the first '=', so a value that itself contains '=' keeps the rest
            // intact.
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Does the reverse of query: it encodes each entry in map order and joins the entries with
     * '&'. An empty map gives "".
     */
    static String form(Map<String, String> m) {
        StringBuilder s = new StringBuilder();
        // The separator depends on the builder's current length, so the first pair gets none.
        m.forEach((k, v) -> s.append(s.length() > 0 ? "&" : "").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
            .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return s.toString();
    }

    /**
     * Builds the key-value text from the fields listed in openid.signed, in that order, one line
     * "name:value\n" per field, with each value looked up under "openid." + name. It returns the
     * Base64 HMAC-SHA256 of that text under SECRET. For signed "mode,identity" the text would be
     * "mode:id_res\nidentity:<identity>\n". A listed field that is absent is written as "null" by
     * string concatenation.
     */
    static String sign(Map<String, String> p) throws Exception {
        StringBuilder kv = new StringBuilder();
        for (String f : p.get("openid.signed").split(",")) kv.append(f).append(':').append(p.get("openid." + f)).append('\n');
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(kv.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sends the optional Location header, then a body whose length is counted in UTF-8 bytes
     * rather than characters. Every branch of provide ends here, and the exchange is closed here.
     */
    static void answer(HttpExchange x, int status, String location, String body) throws IOException {
        if (location != null) x.getResponseHeaders().add("Location", location);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // For an empty body the length is 0, which tells the JDK server to use chunked encoding;
        // the chunked body then carries no data.
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /** The provider stand-in: identity pages, checkid_setup (signs in whoever is asked) and check_authentication. */
    static void provide(HttpExchange x) throws IOException {
        // Any failure inside becomes a 500 whose body is the exception text, and location() in the
        // test shows that body in its assertion message. One example is a GET without return_to,
        // where rt is null.
        try {
            URI uri = x.getRequestURI();
            // This is the relying party's verification call. The posted fields are signed again
            // and compared with openid.sig, and is_valid is true only when the mode is
            // check_authentication and both signatures match.
            if (uri.getPath().equals("/op") && x.getRequestMethod().equals("POST")) {
                Map<String, String> p = query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean valid = "check_authentication".equals(p.get("openid.mode")) && sign(p).equals(p.get("openid.sig"));
                // The reply is key-value form, one "key:value" per line.
                answer(x, 200, null, "ns:http://specs.openid.net/auth/2.0\nis_valid:" + valid + "\n");
            } else if (uri.getPath().equals("/op")) {
                Map<String, String> q = query(uri.getRawQuery());
                Map<String, String> p = new LinkedHashMap<>();
                p.put("openid.ns", "http://specs.openid.net/auth/2.0");
                p.put("openid.mode", "id_res");
                p.put("openid.op_endpoint", OP);
                p.put("openid.claimed_id", q.get("openid.claimed_id"));
                p.put("openid.identity", q.get("openid.identity"));
                p.put("openid.return_to", q.get("openid.return_to"));
                // Instant.toString starts with the 19 characters yyyy-MM-ddTHH:mm:ss. The nonce is
                // therefore that time to the second, then "Z", then the next counter value.
                p.put("openid.response_nonce", Instant.now().toString().substring(0, 19) + "Z" + nonce.incrementAndGet());
                // No association is made and SECRET is never shared, so the answer can only be
                // verified through the POST branch above.
                p.put("openid.assoc_handle", "stateless");
                p.put("openid.signed", "op_endpoint,claimed_id,identity,return_to,response_nonce,assoc_handle");
                // openid.sig is added after openid.signed because sign reads that list. The
                // signature covers only the six fields it names.
                p.put("openid.sig", sign(p));
                String rt = q.get("openid.return_to");
                // return_to already carries a query (the authsession), so the fields are joined to
                // it with '&'; otherwise '?' would start the query.
                answer(x, 302, rt + (rt.contains("?") ? "&" : "?") + form(p), "");
            } else {
                answer(x, 200, null, "<html><head><link rel=\"openid2.provider\" href=\"" + OP + "\"></head><body>" + uri + "</body></html>");
            }
        } catch (Exception e) {
            answer(x, 500, null, e.toString());
        }
    }

    @BeforeAll
    static void run() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress
        // for both proxy routes.
        provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        provider.createContext("/", OpenIdTest::provide);
        provider.start();
        port = TestApps.freePort();
        // The working directory of the test run, where the zero script is looked up.
        String home = new File("").getAbsolutePath();
        Files.createDirectories(app.resolve(".zero/private"));
        Files.createDirectories(app.resolve("config"));
        Files.createDirectories(app.resolve("public/private"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"),
            TestApps.resolved("web", "zero.security.example.openid=024_openid", "zero.core.security.relying.party=014_party"));
        // Secures every path under /private/ with authType RP and group DWExampleGroup. CSRF
        // protection is off, so the plain GETs and the form POST below need no CSRF token.
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = " + port + "\n"
            + "/config/handlers += [ { \"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", "
            + "\"conditions\": \"/request/path =~ /private/.*\", \"instanceData\": { \"authType\": \"RP\", "
            + "\"groups\": [\"DWExampleGroup\"], \"csrfProtect\": false } } ]\n");
        // The page prints request.subject.remoteUser, which the test expects to be "bob" after
        // login.
        Files.writeString(app.resolve("public/private/index.gt"), "hello <%= request.subject.remoteUser[] %>");
        ProcessBuilder pb = new ProcessBuilder(home + "/zero", "run").directory(app.toFile()).redirectErrorStream(true)
            .redirectOutput(app.resolve("run.log").toFile());
        // These options send the application's plain-HTTP requests through the provider server, so
        // its fetches of idprovider.example URLs reach that server.
        pb.environment().put("ZERO_JAVA_OPTS", "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + provider.getAddress().getPort());
        zero = pb.start();
        // Waits at most 150 × 200 ms = 30 s for "listening" in the log. Running out of time does
        // not fail here; the first request of the test would fail instead.
        for (int i = 0; i < 150 && !Files.readString(app.resolve("run.log")).contains("listening"); i++) {
            Thread.sleep(200);
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The application is stopped and must exit within 30 s before the provider is shut down
        // with no delay.
        zero.destroy();
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
        provider.stop(0);
    }

    static HttpClient browser() {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, provider.getAddress());
        ProxySelector selector = new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(uri.getHost().equals("idprovider.example") ? proxy : Proxy.NO_PROXY);
            }
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        };
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).proxy(selector).build();
    }

    static HttpResponse<String> send(HttpClient c, String method, String url, String body) throws Exception {
        // A relative path is prefixed with the application's loopback base. An absolute URL, such
        // as a redirect target, is used as it is.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : "http://127.0.0.1:" + port + url));
        if (body != null) b.header("Content-Type", "application/x-www-form-urlencoded");
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static String location(HttpResponse<String> r) {
        // Asserts a 302, showing the body if it fails, and returns the Location header; get()
        // throws if the header is absent.
        assertEquals(302, r.statusCode(), r.body());
        return r.headers().firstValue("Location").get();
    }

    @Test
    void loginAtTheProviderMapsTheIdentityToAUser() throws Exception {
        HttpClient c = browser();
        // The first request carries no login, so it is redirected to the OpenID login page with an
        // authsession parameter.
        String login = location(send(c, "GET", "/private/", null));
        assertTrue(login.startsWith("http://127.0.0.1:" + port + "/openidLogin.gt?authsession="), login);
        HttpResponse<String> page = send(c, "GET", login, null);
        assertTrue(page.body().contains("name=\"openid_url\""), page.body());
        // Posting the identity URL makes the application discover OP from the identity page and
        // redirect to it with checkid_setup.
        String atProvider = location(send(c, "POST", login, "openid_url=" + URLEncoder.encode("http://idprovider.example/?user=bob", StandardCharsets.UTF_8)));
        assertTrue(atProvider.startsWith(OP + "?"), atProvider);
        // back is the provider's redirect to return_to with the signed fields. Following it makes
        // the application verify the answer and redirect to the original target.
        String back = location(send(c, "GET", atProvider, null));
        String target = location(send(c, "GET", back, null));
        assertTrue(target.startsWith("http://127.0.0.1:" + port + "/private/"), target);
        HttpResponse<String> r = send(c, "GET", "/private/", null);
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("hello bob", r.body());

        // The same answer, replayed from a fresh client with no cookies, is refused. This shows
        // the answer only counts in the session that started it.
        assertEquals(403, send(browser(), "GET", back, null).statusCode(), "an answer replayed in another session");
        HttpClient forger = browser();
        String login2 = location(send(forger, "GET", "/private/", null));
        send(forger, "GET", login2, null);
        location(send(forger, "POST", login2, "openid_url=" + URLEncoder.encode("http://idprovider.example/?user=ann", StandardCharsets.UTF_8)));
        String session = login2.substring(login2.indexOf("authsession="));
        // The forger has started its own login for ann, so its authsession is valid. The
        // replaceAll swaps only the plain authsession=… in back's query; the copy inside
        // openid.return_to is encoded with %3D, so it stays as it is. Changing user%3Dbob to
        // user%3Dann alters claimed_id and identity. Both are signed, so check_authentication
        // reports is_valid:false.
        String forged = back.replaceAll("authsession=[^&]*", session).replace("user%3Dbob", "user%3Dann");
        assertEquals(403, send(forger, "GET", forged, null).statusCode(), "an answer whose signature does not fit");
    }
}
