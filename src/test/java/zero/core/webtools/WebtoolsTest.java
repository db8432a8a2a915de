/*
 * Runs a zero application that includes the zero.core.webtools module and drives its user page,
 * /webtools/users.groovy, over HTTP. Before the process starts, a file-based user registry is
 * written with bob in admins, which the config maps to the admin role, and ann with no groups. The
 * test logs in with Basic auth, reads the CSRF cookie the server set on that client, and posts
 * form actions that must repeat the cookie's value in the Pzcsrf field.
 */
package zero.core.webtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

/** The web tools' user pages (zero.core.webtools) in an application under zero run. */
class WebtoolsTest {
    @TempDir static Path app;
    static int port;
    static Process zero;

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        Files.createDirectories(app.resolve(".zero/private"));
        Files.createDirectories(app.resolve("config"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"), TestApps.resolved("web", "zero.core.webtools=015_webtools"));
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = " + port + "\n/config/security/roles/admin/groups = [\"admins\"]\n");
        // The user file is written at config/zero.users before the process starts, so both users
        // exist at the application's first request.
        FileBasedUserService users = new FileBasedUserService(
            Map.of("/config/security/userservice/file/pathToUserfile", app.resolve("config/zero.users").toString()));
        users.addUser("bob", "bpw", new String[] { "admins" });
        // With no groups ann maps to no role, which the test below expects to give 403.
        users.addUser("ann", "apw", null);
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        zero.destroy();
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    /**
     * credentials is the raw "user:password" pair; a non-null body turns the request into a
     * form-encoded POST, otherwise it is a GET.
     */
    static HttpResponse<String> send(HttpClient c, String credentials, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/webtools/users.groovy"));
        if (credentials != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpClient browser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    @Test
    void adminListsAddsAndDeletesUsers() throws Exception {
        // No credentials give 401, while valid credentials without the admin role give 403.
        assertEquals(401, send(browser(), null, null).statusCode());
        assertEquals(403, send(browser(), "ann:apw", null).statusCode());
        HttpClient c = browser();
        HttpResponse<String> r = send(c, "bob:bpw", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<td>bob</td><td>admins</td>") && r.body().contains("<td>ann</td>"), r.body());
        String csrf = null;
        // The CSRF value lives in this client's cookie store, and the page must echo it in the
        // hidden Pzcsrf field.
        for (HttpCookie k : ((CookieManager) c.cookieHandler().get()).getCookieStore().getCookies()) {
            if (k.getName().equals("pzerocsrfprotect")) csrf = k.getValue();
        }
        assertTrue(r.body().contains("name='Pzcsrf' value='" + csrf + "'"), r.body());

        // The group list is comma-separated with a space, URL-encoded as one form value.
        String add = "action=add&name=carl&password=cpw&groups=" + URLEncoder.encode("staff, admins", StandardCharsets.UTF_8);
        // Even with the session cookie from bob's login, a POST without Pzcsrf is refused.
        assertEquals(403, send(c, null, add).statusCode(), "no CSRF token");
        r = send(c, null, add + "&Pzcsrf=" + csrf);
        assertTrue(r.body().contains("User carl added."), r.body());
        // Adding a name that already exists gives 400.
        assertEquals(400, send(c, null, add + "&Pzcsrf=" + csrf).statusCode(), "carl exists");
        // A fresh client logging in as carl gets 200, showing that the groups posted for him
        // include admins.
        assertEquals(200, send(browser(), "carl:cpw", null).statusCode(), "carl is in admins");
        r = send(c, null, "action=delete&name=carl&Pzcsrf=" + csrf);
        assertTrue(r.body().contains("User carl deleted.") && !r.body().contains("<td>carl</td>"), r.body());
        // After the delete, carl's login fails with 401.
        assertEquals(401, send(browser(), "carl:cpw", null).statusCode());
    }
}
