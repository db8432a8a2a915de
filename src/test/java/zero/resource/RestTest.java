/*
 * Builds an application with the resource, atom and data modules and a Derby database named
 * resource. Before the server starts, the zero launcher in the working directory runs "model sync"
 * in the app directory so that the person table and its fixture rows exist. The tests then call
 * the person collection over HTTP as JSON and as Atom, and a Groovy page queries the same
 * database. Every test that creates a row deletes it again, because the list assertions and
 * dataFromAScript expect only the fixtures ann (31) and bo (42).
 */
package zero.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import groovy.json.JsonSlurper;

import zero.TestApps;

/** A model collection over HTTP (zero run) through a resource script calling ResourceEventHandler, and zero.data from a script. */
class RestTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        // The working directory, where the zero launcher used below must be found.
        String home = new File("").getAbsolutePath();
        write(".zero/private/resolved.properties",
            TestApps.resolved("app", "zero.resource=022_resource", "zero.atom=009_atom", "zero.data=016_data"));
        // The database name resource is also the name data.groovy passes to Manager.create.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/db/resource = { \"class\": "
            + "\"org.apache.derby.jdbc.EmbeddedDataSource\", \"databaseName\": \"" + app.resolve("db") + "\", \"createDatabase\": \"create\" }\n");
        // These field rules produce the three 400 messages checked in createRetrieveUpdateDelete.
        write("app/models/person.json", "{ \"fields\": { \"name\": { \"type\": \"string\", \"max_length\": 40, \"required\": true },"
            + " \"age\": { \"type\": \"integer\" }, \"email\": { \"type\": \"string\", \"format\": \"email\" } } }");
        write("app/models/fixtures/initial_data.json", "[ { \"type\": \"person\", \"fields\": { \"name\": \"ann\", \"age\": 31 } },"
            + " { \"type\": \"person\", \"fields\": { \"name\": \"bo\", \"age\": 42 } } ]");
        // Every HTTP method on /resources/person goes through ResourceEventHandler.dispatch.
        write("app/resources/person.groovy", "new zero.resource.event.ResourceEventHandler().dispatch()\n");
        // Prints the names of people older than the min parameter, ordered by age and joined by
        // commas.
        write("public/data.groovy", "def data = zero.data.groovy.Manager.create('resource')\n"
            + "def min = request.params.min[] as int\n"
            + "print data.queryList(\"SELECT name FROM person WHERE age > ${min} ORDER BY age\").collect { it.name }.join(',')\n");
        write("public/stop.groovy", "zpost('/app#stop', true)");
        // stderr is merged into stdout and all output is read before waitFor, so the sync cannot
        // stall on a full pipe. The output becomes the failure message if the exit code is not 0.
        Process sync = new ProcessBuilder(home + "/zero", "model", "sync").directory(app.toFile()).redirectErrorStream(true).start();
        String out = new String(sync.getInputStream().readAllBytes());
        assertEquals(0, sync.waitFor(), out);
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        send("GET", "/stop.groovy", null);
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return send(method, path, body, "application/json");
    }

    static HttpResponse<String> send(String method, String path, String body, String type) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Content-Type is sent only together with a body.
        if (body != null) b.header("Content-Type", type);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SuppressWarnings("unchecked")
    static List<Object> names(String query) throws Exception {
        HttpResponse<String> r = send("GET", "/resources/person" + query, null);
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("application/json", r.headers().firstValue("Content-Type").get());
        List<Object> names = new ArrayList<>();
        for (Object m : (List<Object>) new JsonSlurper().parseText(r.body())) names.add(((Map<String, Object>) m).get("name"));
        return names;
    }

    @Test
    void listFiltersOrdersAndPages() throws Exception {
        // With the fixtures ann 31 and bo 42: -age sorts descending (bo, ann), and start=1 count=1
        // then keeps only ann. start=5 is past both rows and gives an empty list. A negative start
        // or a filter on an unknown field gives 400.
        assertEquals(List.of("ann", "bo"), names("?order_by=name"));
        assertEquals(List.of("bo"), names("?age__gt=35"));
        assertEquals(List.of("ann"), names("?name=ann"));
        assertEquals(List.of("ann", "bo"), names("?name__in=ann,bo&order_by=age"));
        assertEquals(List.of("bo", "ann"), names("?order_by=-age"));
        assertEquals(List.of("ann"), names("?order_by=-age&start=1&count=1"));
        assertEquals(List.of(), names("?order_by=age&start=5"));
        assertEquals(400, send("GET", "/resources/person?start=-1", null).statusCode());
        assertEquals(400, send("GET", "/resources/person?nosuch__gt=1", null).statusCode());
    }

    @SuppressWarnings("unchecked")
    @Test
    void createRetrieveUpdateDelete() throws Exception {
        // The age is sent as the string "23" and is read back as the integer 23. The Location
        // value is cut at /resources/person/ so that the path can be reused against the loopback
        // base.
        HttpResponse<String> r = send("POST", "/resources/person", "{\"name\": \"cy\", \"age\": \"23\"}");
        assertEquals(201, r.statusCode(), r.body());
        String location = r.headers().firstValue("Location").get();
        String path = location.substring(location.indexOf("/resources/person/"));
        Map<String, Object> m = (Map<String, Object>) new JsonSlurper().parseText(send("GET", path, null).body());
        assertEquals("cy", m.get("name"));
        assertEquals(23, m.get("age"));
        assertEquals(200, send("PUT", path, "{\"name\": \"cy\", \"age\": 24}").statusCode());
        assertTrue(send("GET", path, null).body().contains("24"));
        assertEquals(200, send("DELETE", path, null).statusCode());
        assertEquals(404, send("GET", path, null).statusCode());
        // An id that was never created also gives 404.
        assertEquals(404, send("GET", "/resources/person/999", null).statusCode());
        r = send("POST", "/resources/person", "{\"name\": \"dd\", \"age\": \"old\"}");
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.body().contains("Enter a whole number."), r.body());
        r = send("POST", "/resources/person", "{\"name\": \"ee\", \"email\": \"ee.example.org\"}");
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.body().contains("Enter a valid e-mail address."), r.body());
        r = send("POST", "/resources/person", "{\"age\": 5}");
        assertEquals(400, r.statusCode(), r.body());
        assertTrue(r.body().contains("This field is required."), r.body());
    }

    @Test
    void atom() throws Exception {
        // In the Atom format each field value sits in a dd element, so the order of ann and bo in
        // the feed shows that order_by=name applies.
        HttpResponse<String> r = send("GET", "/resources/person?format_as=atom&order_by=name", null);
        assertEquals(200, r.statusCode(), r.body());
        assertEquals("application/atom+xml", r.headers().firstValue("Content-Type").get());
        String feed = r.body();
        assertTrue(feed.contains("<feed") && feed.indexOf("<dd>ann</dd>") < feed.indexOf("<dd>bo</dd>"), feed);
        // An Atom entry whose xoxo list gives name ed and age 50, sent with the Atom entry media
        // type.
        r = send("POST", "/resources/person", "<entry xmlns='http://www.w3.org/2005/Atom'><title>x</title><content type='xhtml'>"
            + "<div xmlns='http://www.w3.org/1999/xhtml'><dl class='xoxo'><dt>name</dt><dd>ed</dd><dt>age</dt><dd>50</dd></dl></div>"
            + "</content></entry>", "application/atom+xml;type=entry");
        assertEquals(201, r.statusCode(), r.body());
        String location = r.headers().firstValue("Location").get();
        String path = location.substring(location.indexOf("/resources/person/"));
        assertTrue(send("GET", path + "?format_as=atom", null).body().contains("<dd>50</dd>"));
        // The row created through Atom also shows up in the JSON list; it is deleted at the end so
        // that other tests see only the fixtures.
        assertEquals(List.of("ed"), names("?name=ed"));
        assertEquals(200, send("DELETE", path, null).statusCode());
    }

    @Test
    void dataFromAScript() throws Exception {
        // min=35 leaves out ann (31), so only bo (42) is printed.
        assertEquals("bo", send("GET", "/data.groovy?min=35", null).body());
    }
}
