/*
 * Checks LTPA2 tokens, first through a running application and then in-process. The class setup
 * writes a key file with password kpw and realm Team and configures ltpa2 tokens with that file.
 * It secures /admin/ for bob through Basic login and starts the application. The first test logs
 * in, reuses the LtpaToken2 cookie alone, then tampers with the token and with the key file's
 * realm. The second test builds and parses tokens through LTPAKeyInfoManager and LTPAToken2 and
 * expects a wrong key, a foreign signer, expiry and a wrong password all to be refused.
 */
package zero.core.security.token.ltpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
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
import zero.core.security.token.TokenException;
import zero.core.security.userservice.FileBasedUserService;
import zero.core.security.util.XOREncoder;

/** LTPA tokens: issued at a Basic login of an application under zero run and honoured without a session. */
class LtpaTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    /**
     * The client has no cookie handler, so a token is sent only when a test passes it as a header.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        Files.createDirectories(app.resolve(".zero/private"));
        Files.createDirectories(app.resolve("public/admin"));
        Files.createDirectories(app.resolve("config"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"), TestApps.resolved("web"));
        // The config below must give the same password, in XOR-encoded form, for this file to be
        // usable.
        LTPAKeyInfoManager.createKeyFile(app.resolve("config/ltpa.keys").toString(), "kpw".getBytes(), "Team");
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = " + port + "\n"
            + "/config/security/token/tokenType = \"ltpa2\"\n"
            + "/config/security/token/ltpa2 = { \"keyImportFile\": \"config/ltpa.keys\", \"keyPassword\": \"" + XOREncoder.encode("kpw")
            + "\", \"tokenExpiration\": 30 }\n"
            + "/config/handlers += [ { \"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", "
            + "\"conditions\": \"/request/path =~ /admin/.*\", \"instanceData\": { \"authType\": \"basic\", "
            + "\"users\": [\"bob\"], \"csrfProtect\": false } } ]\n");
        Files.writeString(app.resolve("public/admin/index.html"), "admin");
        new FileBasedUserService(Map.of("/config/security/userservice/file/pathToUserfile", app.resolve("config/zero.users").toString()))
            .addUser("bob", "bpw", null);
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        zero.destroy();
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    /**
     * Fetches the secured page, with optional header name/value pairs.
     */
    static HttpResponse<String> get(String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/admin/index.html"));
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void tokenIssuedAtLoginIsHonouredUntilTheRealmChanges() throws Exception {
        assertEquals(401, get().statusCode());
        String basic = "Basic " + Base64.getEncoder().encodeToString("bob:bpw".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = get("Authorization", basic);
        assertEquals(200, r.statusCode());
        String cookie = r.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("LtpaToken2=")).findFirst().get();
        // The value runs up to the first ';', so the Set-Cookie header must carry attributes after
        // it; without a ';' indexOf gives -1 and substring throws.
        String token = cookie.substring("LtpaToken2=".length(), cookie.indexOf(';'));
        assertEquals(200, get("Cookie", "LtpaToken2=" + token).statusCode());
        byte[] bytes = Base64.getDecoder().decode(token);
        // Flips the lowest bit of the middle byte. For a 100-byte token that is byte 50, and the
        // altered token is refused with 401.
        bytes[bytes.length / 2] ^= 1;
        assertEquals(401, get("Cookie", "LtpaToken2=" + Base64.getEncoder().encodeToString(bytes)).statusCode());

        Path keys = app.resolve("config/ltpa.keys");
        String text = Files.readString(keys);
        // Changes the realm in the key file and moves its timestamp 2 s ahead so it differs from
        // the last write; the old token, issued for Team, is now refused.
        Files.writeString(keys, text.replace("realm=Team", "realm=Other"));
        keys.toFile().setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(401, get("Cookie", "LtpaToken2=" + token).statusCode(), "realm mismatch");
        Files.writeString(keys, text);
        // The original text goes back with a timestamp 4 s ahead, different again from the
        // previous one, and the same token is accepted again.
        keys.toFile().setLastModified(System.currentTimeMillis() + 4000);
        assertEquals(200, get("Cookie", "LtpaToken2=" + token).statusCode());
    }

    @Test
    void expiredOrForeignTokensAreRefused() throws Exception {
        Path dir = app.resolve("keys");
        Files.createDirectories(dir);
        // The manager is a shared instance; each key file is registered under its own path.
        LTPAKeyInfoManager keys = LTPAKeyInfoManager.getInstance();
        String[] files = { dir.resolve("a").toString(), dir.resolve("b").toString() };
        // Both files use password p and realm R, so they differ only in the keys generated for
        // each.
        for (String f : files) {
            LTPAKeyInfoManager.createKeyFile(f, "p".getBytes(), "R");
            keys.prepareLTPAKeyInfo(f, "p".getBytes());
        }
        // A path with no file behind it is refused.
        assertThrows(TokenException.class, () -> keys.prepareLTPAKeyInfo(files[0] + "x", "p".getBytes()));
        String a = files[0], b = files[1];
        LTPAPrivateKey priv = new LTPAPrivateKey(keys.getPrivateKey(a));
        LTPAPublicKey pub = new LTPAPublicKey(keys.getPublicKey(a));
        // Makes a token for user:R/bob with expiration 5 and key set a; parsing with the same keys
        // gives the id back.
        byte[] bytes = new LTPAToken2("user:R/bob", 5, keys.getSecretKey(a), priv, pub).getBytes();
        assertEquals("user:R/bob", new LTPAToken2(bytes, keys.getSecretKey(a), priv, pub).getId());
        // The same bytes fail with b's secret key.
        assertThrows(TokenException.class, () -> new LTPAToken2(bytes, keys.getSecretKey(b), priv, pub));
        // Signed with b's private key, but checked against a's public key.
        byte[] foreign = new LTPAToken2("user:R/bob", 5, keys.getSecretKey(a), new LTPAPrivateKey(keys.getPrivateKey(b)), pub).getBytes();
        assertThrows(TokenException.class, () -> new LTPAToken2(foreign, keys.getSecretKey(a), priv, pub), "signed with another key");
        // Expiration 0 gives a token that is already refused when parsed.
        byte[] expired = new LTPAToken2("user:R/bob", 0, keys.getSecretKey(a), priv, pub).getBytes();
        assertThrows(TokenException.class, () -> new LTPAToken2(expired, keys.getSecretKey(a), priv, pub));
        // Loading a valid file again with the wrong password throws.
        assertThrows(TokenException.class, () -> keys.prepareLTPAKeyInfo(b, "wrong".getBytes()), "wrong key password");
    }
}
