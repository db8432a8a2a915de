/*
 * Runs a hub application over HTTPS on loopback and calls the zero iwidget publish command from a
 * second application directory whose config trusts the hub's key. The hub's groovy handler, on the
 * plain /atom path, writes the Authorization header and request body to a file named after the
 * collection parameter; on /created/atom it answers 201 and stores nothing. Each test reads that
 * file or checks the exit code and the output that publish leaves in the shared out field.
 */
package zero.iwidgets.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;

/** zero iwidget publish against a hub: a handler of an application that zero runs over HTTPS on loopback. */
class PublishTest {
    @TempDir static Path tmp;
    static Path hub, pub;
    static int sslPort;
    static Process zero;
    /**
     * This is the working directory at class load; publish runs the zero script found there.
     */
    static String home = new File("").getAbsolutePath();

    static void write(Path app, String name, String text) throws Exception {
        Path p = app.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @BeforeAll
    static void run() throws Exception {
        hub = tmp.resolve("hub");
        pub = tmp.resolve("pub");
        sslPort = TestApps.freePort();
        String resolved = TestApps.resolved("web", "zero.iwidgets.tasks=019_tasks");
        write(hub, ".zero/private/resolved.properties", resolved);
        write(pub, ".zero/private/resolved.properties", resolved);
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keystore", hub.resolve("ks.p12").toString(),
            "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "hub", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Plain HTTP gets its own free port, but only the HTTPS port is used; the handler
        // condition matches both /atom and /created/atom.
        write(hub, "config/zero.config", "/config/http/port = " + TestApps.freePort() + "\n/config/https/port = " + sslPort + "\n"
            + "/config/https/sslconfig = { \"keyStore\": \"ks.p12\", \"keyStoreType\": \"PKCS12\", \"keyStorePassword\": \"secret\" }\n"
            + "/config/handlers += [ { \"events\": \"POST\", \"handler\": \"atom.groovy\", \"conditions\": \"/request/path =~ (/created)?/atom\" } ]\n");
        // On any path other than /atom, the script sets 201 and returns before writing a file.
        write(hub, "app/scripts/atom.groovy", "def onPOST() { if (request.path[] != '/atom') { request.status = 201; return }\n new File(config.root[], 'got-' + request.params.collection[]).text = "
            + "request.headers.in.Authorization[] + '\\n' + request.input[].text }\n");
        // The publishing application uses the hub's own keystore as its truststore, so the key
        // that keytool generated is trusted.
        write(pub, "config/zero.config", "/config/connection/https/defaultConfig = { \"trustStore\": \"" + hub.resolve("ks.p12")
            + "\", \"trustStorePassword\": \"secret\", \"trustStoreType\": \"PKCS12\" }\n");
        // Only the hub runs as a server; each publish call starts the command in pub.
        zero = TestApps.run(hub, "HTTPS");
    }

    @AfterAll
    static void stop() throws Exception {
        zero.destroy();
        zero.waitFor(30, TimeUnit.SECONDS);
    }

    static String out;

    static int publish(String... args) throws Exception {
        // The array holds the script and its two fixed words, followed by the caller's arguments.
        String[] cmd = new String[args.length + 3];
        cmd[0] = home + "/zero";
        cmd[1] = "iwidget";
        cmd[2] = "publish";
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).directory(pub.toFile()).redirectErrorStream(true).start();
        // Output, with stderr merged, is read to the end before waitFor, so the child cannot stall
        // on a full pipe.
        out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void publishAnEntryToTheHub() throws Exception {
        assertEquals(0, publish("-title=Clock", "-defURL=http://example.com/clock.xml", "-hub=https://127.0.0.1:" + sslPort,
            "-userid=ann", "-password=pw", "-version=2"), out);
        // The file name got-widgets shows that the publisher posted with the collection parameter
        // set to widgets.
        String got = Files.readString(hub.resolve("got-widgets"));
        // The stored file is the Authorization line first, then the body, which must open as an
        // Atom entry.
        assertTrue(got.startsWith("Basic YW5uOnB3\n<entry xmlns=\"http://www.w3.org/2005/Atom\">"), got);
        assertTrue(got.contains("<title type=\"text\">Entry Clock</title>") && got.contains("<category term=\"iwidget\"/>")
            && got.contains("<catalog:version>2</catalog:version><catalog:description/><catalog:documentationURL/>"
                + "<catalog:definitionURL>http://example.com/clock.xml</catalog:definitionURL>"), got);
    }

    @Test
    void hubAnswersCreated() throws Exception {
        // The hub's 201 on /created/atom is taken as success, giving exit code 0.
        assertEquals(0, publish("-title=Clock", "-defURL=d", "-hub=https://127.0.0.1:" + sslPort + "/created", "-userid=ann", "-password=pw"), out);
    }

    @Test
    void missingOptionAndRefusedHub() throws Exception {
        // Leaving out -defURL gives exit code 1 and names the missing option.
        assertEquals(1, publish("-title=Clock", "-hub=https://127.0.0.1:" + sslPort, "-userid=ann", "-password=pw"), out);
        assertTrue(out.contains("The option -defURL is required."), out);
        // A freshly found free port has nothing listening, so the connection is refused and
        // publish exits with 1.
        assertEquals(1, publish("-title=Clock", "-defURL=d", "-hub=https://127.0.0.1:" + TestApps.freePort(), "-userid=ann", "-password=pw"), out);
    }
}
