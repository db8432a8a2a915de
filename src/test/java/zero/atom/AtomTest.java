/*
 * Starts a zero process with the atom module in a temporary app and checks how a Groovy script
 * rendering through the atom view comes out. A list of maps becomes a feed, a single map becomes
 * an entry, and an entry built with Abdera is written as given. run writes the resolved modules,
 * the config and the scripts, then launches the process. stop posts the app's stop event and waits
 * for the exit.
 */
package zero.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** zero run in an application that uses the zero.atom module: scripts render maps, lists and entries as Atom. */
class AtomTest {
    /**
     * Temporary application root shared by the single BeforeAll and every test.
     */
    @TempDir static Path app;
    static int port;
    static Process zero;
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        // Picked before the config is written, since zero.config embeds it.
        port = TestApps.freePort();
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.atom=009_atom"));
        write("config/zero.config", "/config/http/port = " + port + "\n");
        // e(i) builds a map with fixed keys, an updated date at the epoch, HTML content and an
        // extra key, mood. kind selects an Abdera entry, a single map, or by default a list of two
        // maps.
        write("public/notes.groovy", "def e(i) { [id: \"n$i\".toString(), title: \"Note $i\".toString(), updated: new Date(0), "
            + "authorname: 'ann', content: '<b>hi</b>', contenttype: 'html', mood: 'ok'] }\n"
            + "request.view = 'atom'\nrequest.atom.feedTitle = 'Notes'\n"
            + "if (request.params.kind[] == 'entry') {\n def en = org.apache.abdera.Abdera.getNewFactory().newEntry()\n"
            + " en.setId('urn:x'); en.setTitle('Made'); request.atom.output = en\n"
            + "} else request.atom.output = request.params.kind[] == 'map' ? e(1) : [e(1), e(2)]\nrender()\n");
        write("public/stop.groovy", "zpost('/app#stop', true)");
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        get("/stop.groovy");
        // There is no forced kill here, so a hang fails this assertion and leaves the process
        // running.
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void mapsListsAndEntriesRenderAsAtom() throws Exception {
        // With no kind, the list of two maps renders as a feed titled Notes.
        HttpResponse<String> r = get("/notes.groovy");
        assertEquals("application/atom+xml", r.headers().firstValue("Content-Type").get());
        String feed = r.body();
        assertTrue(feed.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">"), feed);
        assertTrue(feed.contains("<title type=\"text\">Notes</title>"), feed);
        assertTrue(feed.contains("<title type=\"text\">Note 2</title>"), feed);
        // With contenttype html, the markup is carried escaped as text.
        assertTrue(feed.contains("<content type=\"html\">&lt;b>hi&lt;/b></content>"), feed);
        // A key with no Atom meaning, such as mood, is written in the zero namespace.
        assertTrue(feed.contains("<zero:mood>ok</zero:mood>"), feed);
        String entry = get("/notes.groovy?kind=map").body();
        assertTrue(entry.contains("<entry xmlns=\"http://www.w3.org/2005/Atom\""), entry);
        // new Date(0) is formatted as the epoch instant with milliseconds.
        assertTrue(entry.contains("<updated>1970-01-01T00:00:00.000Z</updated>"), entry);
        assertTrue(entry.contains("<author><name>ann</name></author>"), entry);
        assertTrue(get("/notes.groovy?kind=entry").body().contains("<id>urn:x</id><title type=\"text\">Made</title>"));
    }
}
