/*
 * Starts an in-memory LDAP directory on a loopback port and a zero application that authenticates
 * against it, then checks HTTP Basic logins to a page under /admin/. The directory holds two
 * people, bob and ann, and two groups; only bob is in admins, which the config maps to the admin
 * role that /admin/ paths require. run must create the directory and put its port into the config
 * before the zero process starts, and stop ends the process before shutting down the directory.
 */
package zero.core.security.userservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import zero.TestApps;
import zero.core.security.util.XOREncoder;

/** Basic login against an LDAP directory (an in-memory server on loopback), groups mapped to a role. */
class LdapTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    static InMemoryDirectoryServer ldap;

    /**
     * The directory is filled before the application config is written, because the provider URL
     * needs the port the directory actually got.
     */
    @BeforeAll
    static void run() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // This bind identity is the one the application uses for its lookups, matching
        // jndiSecurityPrincipal in the config.
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "dmpw");
        // Port 0 lets the server pick a free port, which getListenPort reports further down.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(cfg);
        ldap.startListening();
        // Entries are added parent first, because each child DN needs its parent entry to exist.
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        for (String u : new String[] { "bob", "ann" }) {
            // Each password is the first letter of the uid followed by "pw", so bob's is "bpw" and
            // ann's is "apw", the values the test sends.
            ldap.add("dn: uid=" + u + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + u, "cn: " + u,
                "sn: " + u, "userPassword: " + u.charAt(0) + "pw");
        }
        // Group membership is held as full member DNs, the values the config's group filter
        // "(member={0})" is matched against; names come from cn, so bob's groups read as admins
        // and staff.
        ldap.add("dn: cn=admins,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: admins",
            "member: uid=bob,ou=people,dc=example,dc=com");
        ldap.add("dn: cn=staff,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff",
            "member: uid=bob,ou=people,dc=example,dc=com", "member: uid=ann,ou=people,dc=example,dc=com");

        port = TestApps.freePort();
        Files.createDirectories(app.resolve(".zero/private"));
        Files.createDirectories(app.resolve("config"));
        Files.createDirectories(app.resolve("public/admin"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"), TestApps.resolved("web"));
        // The bind password goes in through XOREncoder.encode, so the file holds its encoded form;
        // the handler makes paths under /admin/ require basic auth and the admin role, with CSRF
        // protection off.
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = " + port + "\n"
            + "/config/security/userservice/registryType = \"ldap\"\n"
            + "/config/security/userservice/ldap = { \"jndiInitialContextFactory\": \"com.sun.jndi.ldap.LdapCtxFactory\",\n"
            + "  \"jndiProviderUrl\": \"ldap://127.0.0.1:" + ldap.getListenPort() + "\", \"jndiSecurityAuthentication\": \"simple\",\n"
            + "  \"jndiSecurityPrincipal\": \"cn=Directory Manager\", \"jndiSecurityCredentials\": \"" + XOREncoder.encode("dmpw") + "\",\n"
            + "  \"ldapUserIdRdnPattern\": \"uid={0}\", \"ldapUserIdBaseDn\": \"ou=people,dc=example,dc=com\",\n"
            + "  \"ldapGroupBaseDn\": \"ou=groups,dc=example,dc=com\", \"ldapGroupSearchFilterPattern\": \"(member={0})\",\n"
            + "  \"ldapGroupAttributeType\": \"cn\", \"ldapSearchScope\": 2, \"ldapSearchTimeLimit\": 5000 }\n"
            + "/config/security/roles/admin/groups = [\"admins\"]\n"
            + "/config/handlers += [ { \"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", "
            + "\"conditions\": \"/request/path =~ /admin/.*\", \"instanceData\": { \"authType\": \"basic\", "
            + "\"roles\": [\"admin\"], \"csrfProtect\": false } } ]\n");
        Files.writeString(app.resolve("public/admin/index.html"), "admin");
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        zero.destroy();
        // waitFor returns false on timeout, so the assertion fails if the process has not ended
        // within 30 seconds.
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
        ldap.shutDown(true);
    }

    /**
     * A null user sends no Authorization header, leaving the outcome to whatever cookies the
     * client already holds.
     */
    static int get(HttpClient c, String user, String pw) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/admin/index.html"));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes(StandardCharsets.UTF_8)));
        }
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    /**
     * Each call builds a client with its own cookie store, so only a reused client carries a login
     * forward.
     */
    static HttpClient browser() {
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
    }

    @Test
    void directoryUsersAndGroups() throws Exception {
        HttpClient bob = browser();
        assertEquals(200, get(bob, "bob", "bpw"));
        // This request has no credentials and succeeds only through the cookie the first login
        // stored in bob's client.
        assertEquals(200, get(bob, null, null), "the token's user is looked up again with its groups");
        // ann's password is correct, but she is not in admins: the result is 403 rather than the
        // 401 of a failed login.
        assertEquals(403, get(browser(), "ann", "apw"), "not in the admins group");
        assertEquals(401, get(browser(), "bob", "wrong"));
        assertEquals(401, get(browser(), "nobody", "x"));
        assertEquals(401, get(browser(), "bob", ""), "an empty password is no login");
    }
}
