/*
 * Starts one application with the zero script and checks five secured path patterns, each guarded
 * by SecurityHandler with a different authType. They cover basic login with a role, form login,
 * basic login with CSRF protection, SSO through a JSON login handler, and TAI through a script
 * that turns a request header into principals. Before the process starts, the setup writes the
 * config, the pages, the TAI script and a user file with three users. Each test makes its own
 * clients, so cookies never carry over from one test to another.
 */
package zero.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;
import zero.core.security.userservice.FileBasedUserService;

/** Secured paths of an application under zero run, over HTTP on loopback. */
class SecurityTest {
    @TempDir static Path app;
    static int port;
    static Process zero;

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    /**
     * Builds one handler entry for the secure event: a regex condition on the request path, plus
     * instanceData with the authType, a rule fragment such as "\"roles\": [\"admin\"]" and
     * csrfProtect. Each entry ends with ",\n" so entries can be concatenated inside the handler
     * list. The last entry in run is written by hand without the comma.
     */
    static String secure(String path, String authType, String rule, boolean csrf) {
        return "{ \"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", \"conditions\": \"/request/path =~ " + path
            + "\", \"instanceData\": { \"authType\": \"" + authType + "\", " + rule + ", \"csrfProtect\": " + csrf + " } },\n";
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        write(".zero/private/resolved.properties", TestApps.resolved("web"));
        // The realm Team shows up in the WWW-Authenticate challenges. The admin role is granted to
        // group admins and to user carl, which is why bob and carl pass /admin/ and ann does not.
        // The pattern /admin(/.*)? matches /admin and paths under it, but not
        // /administration.html.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/security/realm = \"Team\"\n"
            + "/config/security/roles/admin/groups = [\"admins\"]\n/config/security/roles/admin/users = [\"carl\"]\n"
            + "/config/handlers += [\n"
            + secure("/admin(/.*)?", "basic", "\"roles\": [\"admin\"]", false)
            + secure("/members(/.*)?", "form", "\"groups\": [\"ALL_AUTHENTICATED_USERS\"]", false)
            + secure("/change.groovy", "basic", "\"users\": [\"ann\"]", true)
            + secure("/api/.*", "SSO", "\"groups\": [\"staff\"]", false)
            + secure("/tai/.*", "TAI", "\"roles\": [\"admin\"]", false)
            + "{ \"events\": \"TAIValidateRequest\", \"handler\": \"tai.groovy\" },\n"
            + "{ \"events\": \"secure\", \"handler\": \"zero.core.security.sso.SSOLoginHandler.class\", \"conditions\": \"/request/path == /ssologin\" },\n"
            + "{ \"events\": \"POST\", \"handler\": \"zero.core.security.LogoutHandler.class\", \"conditions\": \"/request/path == /logout\" } ]\n");
        write("public/admin/index.html", "admin");
        write("public/administration.html", "open");
        write("public/members/index.html", "members");
        write("public/api/data.html", "data");
        write("public/tai/in.html", "in");
        // Splits the X-Principals header at commas. An entry starting with '@' becomes a GroupImpl
        // without the '@', and any other entry becomes a PrincipalImpl. The set is stored at
        // /event/taiValidatedSetOfPrincipals, so the order of entries in the header does not
        // matter.
        write("app/scripts/tai.groovy", "def onTAIValidateRequest() {\n def set = new LinkedHashSet()\n"
            + " request.headers.in.'X-Principals'[].split(',').each { set << (it.startsWith('@')"
            + " ? new zero.core.security.GroupImpl(it.substring(1)) : new zero.core.security.PrincipalImpl(it)) }\n"
            + " zput('/event/taiValidatedSetOfPrincipals', set)\n}\n");
        write("public/change.groovy", "def onPOST() { print 'changed' }");
        // The user file config/zero.users is written in-process before the application starts.
        // carl is given no groups (null).
        FileBasedUserService users = new FileBasedUserService(
            Map.of("/config/security/userservice/file/pathToUserfile", app.resolve("config/zero.users").toString()));
        users.addUser("bob", "bpw", new String[] { "admins" });
        users.addUser("ann", "apw", new String[] { "staff" });
        users.addUser("carl", "cpw", null);
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        zero.destroy();
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    /**
     * Redirects are not followed, so a 302 can be asserted directly, and the CookieManager keeps
     * each client's login cookies.
     */
    static HttpClient browser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    /**
     * Paths are relative to the application's port, and headers are given as name/value pairs.
     */
    static HttpResponse<String> send(HttpClient c, String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * For example, basic("bob", "bpw") encodes "bob:bpw" in Base64 after "Basic ".
     */
    static String basic(String user, String pw) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the value of the first cookie with that name, or null. The cast holds only for
     * clients made by browser(); a client without a cookie handler would fail at get().
     */
    static String cookie(HttpClient c, String name) {
        for (HttpCookie k : ((CookieManager) c.cookieHandler().get()).getCookieStore().getCookies()) {
            if (k.getName().equals(name)) return k.getValue();
        }
        return null;
    }

    @Test
    void basicLoginRolesAndToken() throws Exception {
        HttpClient c = browser();
        HttpResponse<String> r = send(c, "GET", "/admin/", null);
        // With no credentials the answer is a 401 whose challenge names the realm.
        assertEquals(401, r.statusCode());
        assertEquals("Basic realm=\"Team\"", r.headers().firstValue("WWW-Authenticate").get());
        // A wrong password is still a 401, not a 403.
        assertEquals(401, send(c, "GET", "/admin/", null, "Authorization", basic("bob", "wrong")).statusCode());
        // ann logs in but holds no admin role, so the answer is 403.
        assertEquals(403, send(browser(), "GET", "/admin/", null, "Authorization", basic("ann", "apw")).statusCode());
        assertEquals(200, send(browser(), "GET", "/admin/", null, "Authorization", basic("carl", "cpw")).statusCode(), "role by user");
        r = send(c, "GET", "/admin/", null, "Authorization", basic("bob", "bpw"));
        assertEquals(200, r.statusCode());
        assertEquals("admin", r.body());
        // After a successful Basic login the client holds a SimpleToken cookie. The next request
        // has no Authorization header and still passes on that cookie alone.
        assertTrue(cookie(c, "SimpleToken") != null);
        assertEquals(200, send(c, "GET", "/admin/index.html", null).statusCode(), "the token cookie stands for the login");
        assertEquals(200, send(browser(), "GET", "/administration.html", null).statusCode(), "outside the secured pattern");
    }

    @Test
    void formLoginTokenAndLogout() throws Exception {
        HttpClient c = browser();
        HttpResponse<String> r = send(c, "GET", "/members/", null);
        assertEquals(302, r.statusCode());
        // The full original URL, percent-encoded, becomes postLoginTargetURI.
        assertEquals("http://127.0.0.1:" + port + "/login.html?postLoginTargetURI=http%3A%2F%2F127.0.0.1%3A" + port + "%2Fmembers%2F",
            r.headers().firstValue("Location").get());
        String form = "application/x-www-form-urlencoded";
        // A bad password shows the login form again with status 200, not an error.
        r = send(c, "POST", "/login.html?postLoginTargetURI=%2Fmembers%2F", "zeroUserName=ann&zeroPassword=bad", "Content-Type", form);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("name=\"zeroPassword\""), r.body());
        r = send(c, "POST", "/login.html?postLoginTargetURI=%2Fmembers%2F", "zeroUserName=ann&zeroPassword=apw", "Content-Type", form);
        assertEquals(302, r.statusCode());
        // The target was posted as the relative /members/, yet the redirect is absolute.
        assertTrue(r.headers().firstValue("Location").get().startsWith("http://127.0.0.1:" + port + "/members/"), r.headers().map().toString());
        assertEquals("members", send(c, "GET", "/members/", null).body());

        String token = cookie(c, "SimpleToken");
        // This client has no cookie handler, so the Cookie header goes out exactly as written. The
        // extra leading 'x' alters the token, and the request is sent back to login with a 302.
        HttpClient forged = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        assertEquals(302, send(forged, "GET", "/members/", null, "Cookie", "SimpleToken=x" + token).statusCode());

        // After POST /logout the same cookie store no longer gives access.
        assertEquals(200, send(c, "POST", "/logout", "").statusCode());
        assertEquals(302, send(c, "GET", "/members/", null).statusCode());
    }

    @Test
    void csrfProtectedPostNeedsTheToken() throws Exception {
        HttpClient c = browser();
        String auth = basic("ann", "apw");
        // The first POST with valid credentials gets a 302 instead of running the script, and it
        // sets the pzerocsrfprotect cookie.
        assertEquals(302, send(c, "POST", "/change.groovy", "x", "Authorization", auth).statusCode(), "login sends to the CSRF-safe URI");
        String csrf = cookie(c, "pzerocsrfprotect");
        // The cookie alone is not enough: without a Pzcsrf header, or with an altered value, the
        // answer is 403. Only the exact value lets the script run.
        assertEquals(403, send(c, "POST", "/change.groovy", "x").statusCode());
        assertEquals(403, send(c, "POST", "/change.groovy", "x", "Pzcsrf", "z" + csrf).statusCode());
        HttpResponse<String> r = send(c, "POST", "/change.groovy", "x", "Pzcsrf", csrf);
        assertEquals(200, r.statusCode());
        assertEquals("changed", r.body());
        HttpClient bob = browser();
        send(bob, "POST", "/change.groovy", "x", "Authorization", basic("bob", "bpw"));
        // bob logs in and gets his own token, but he is not in the users list for this path, so
        // even a matching token gives 403.
        assertEquals(403, send(bob, "POST", "/change.groovy", "x", "Pzcsrf", cookie(bob, "pzerocsrfprotect")).statusCode(), "not a listed user");
    }

    @Test
    void ssoLoginWithJsonCredentials() throws Exception {
        HttpClient c = browser();
        HttpResponse<String> r = send(c, "GET", "/api/data.html", null);
        assertEquals(401, r.statusCode());
        // An unauthenticated request is challenged with the SSOAuth scheme and the realm.
        assertEquals("SSOAuth realm=\"Team\"", r.headers().firstValue("WWW-Authenticate").get());
        String json = "application/json";
        // Credentials go to /ssologin as JSON. A wrong password gets 401, and the right one sets
        // cookies in c that open /api/ for ann, who is in group staff.
        assertEquals(401, send(c, "POST", "/ssologin", "{\"zeroUserName\": \"ann\", \"zeroPassword\": \"x\"}", "Content-Type", json).statusCode());
        assertEquals(200, send(c, "POST", "/ssologin", "{\"zeroUserName\": \"ann\", \"zeroPassword\": \"apw\"}", "Content-Type", json).statusCode());
        assertEquals("data", send(c, "GET", "/api/data.html", null).body());
    }

    @Test
    void taiPrincipalsInAnyOrder() throws Exception {
        // /tai/ needs the admin role. "@admins" supplies the group that carries it, in either
        // order, and "@dev" does not.
        assertEquals("in", send(browser(), "GET", "/tai/in.html", null, "X-Principals", "@admins,quin").body());
        assertEquals(200, send(browser(), "GET", "/tai/in.html", null, "X-Principals", "quin,@admins").statusCode());
        assertEquals(403, send(browser(), "GET", "/tai/in.html", null, "X-Principals", "@dev,quin").statusCode());
        // With bob named alone, his groups from the user file give him the role.
        assertEquals(200, send(browser(), "GET", "/tai/in.html", null, "X-Principals", "bob").statusCode(), "groups of the user file");
    }
}
