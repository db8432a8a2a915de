/*
 * Builds a throwaway application in a JUnit temporary directory, starts it once as a separate
 * process and drives its PHP scripts with plain HTTP requests to 127.0.0.1. The @BeforeAll step
 * writes the module resolution, the config and every script before the process starts, so all
 * tests depend on it having finished. The tests share one running app, so data stored in the app
 * zone, such as /app/people and the Derby table, lasts across tests until @AfterAll requests
 * stop.php and waits for the process to exit.
 */
package zero.p8.sapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** zero run in an application that uses the PHP module: .php scripts over HTTP on loopback. */
class PhpTest {
    /**
     * Static so that all tests share one directory; it holds the scripts, the config and the Derby
     * database files under db.
     */
    @TempDir static Path app;
    static int port;
    static Process zero;
    /**
     * Pinned to HTTP/1.1 so the client never asks the server to upgrade to HTTP/2. It has no
     * cookie handler, so a request carries only the cookies passed in as headers;
     * sessionInUserZone relies on this for its last assertion.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        // The module resolution must exist before the process starts; its format is whatever
        // TestApps.resolved produces.
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.php=003_zero"));
        // Declares the port, the Derby database mydb under the temp directory (Derby creates it on
        // first connect because of createDatabase) and a handler that sends the event phpEvent to
        // fired.groovy by its absolute path.
        write("config/zero.config", "/config/http/port = " + port + "\n"
            + "/config/db/mydb = { \"class\": \"org.apache.derby.jdbc.EmbeddedDataSource\", \"databaseName\": \"" + app.resolve("db")
            + "\", \"createDatabase\": \"create\" }\n"
            + "/config/handlers += [ { \"events\": \"phpEvent\", \"handler\": \"" + app.resolve("app/fired.groovy") + "\" } ]\n");
        // Copies the event's a into /app/fired. gc.php reads that value right after fire_event, so
        // the assertion needs the handler to have run by the time fire_event returns.
        write("app/fired.groovy", "def onPhpEvent() { zput('/app/fired', event.a[]) }\n");
        // Echoes each superglobal in a fixed order. Arrays go through json_encode, so a missing
        // key shows as null and an empty array as [].
        write("public/hello.php", "<?php\necho 'Hello ', $_GET['name'], ' ', json_encode($_GET['a']), ' ', json_encode($_GET['b']), ' ',\n"
            + " json_encode($_POST), ' ', $_SERVER['REQUEST_METHOD'], ' ', $_SERVER['QUERY_STRING'], ' ', json_encode($_COOKIE);\n");
        // Stores a number and a nested array, lists /app, deletes /app/x, checks that it is gone,
        // reads Config::root, fires phpEvent, then prints what the handler stored.
        write("public/gc.php", "<?php\nzput('/app/x', 5);\nzput('/app/m', array('k' => array(1, 2)));\n"
            + "echo zget('/app/x'), ' ', json_encode(zget('/app/m')), ' ', var_export(in_array('x', zlist('/app')), true), ' ';\n"
            + "echo zdelete('/app/x') ? 'deleted' : 'kept', ' ', var_export(zcontains('/app/x'), true), ' ', Config::root, ' ', is_dir(zget(Config::root)) ? 'root' : 'noroot', ' ';\n"
            + "fire_event('phpEvent', array('a' => 'fired'));\necho zget('/app/fired');\n");
        write("public/view.php", "<?php\nzput('/request/view', 'JSON');\nzput('/request/json/output', json_decode('{\"a\":[1,2],\"b\":\"c\"}', true));\nrender_view();\n");
        // Counts requests per PHP session and reports whether the session shows up in the user
        // zone under /user/phpSession#data.
        write("public/count.php", "<?php\nsession_start();\n$_SESSION['n'] = isset($_SESSION['n']) ? $_SESSION['n'] + 1 : 1;\n"
            + "echo $_SESSION['n'], ' ', zcontains('/user/phpSession#data') ? 'user' : 'nouser';\n");
        // people has onList, onCreate and onRetrieve but no onDelete, which is what the 405 case
        // in restResource depends on. onCreate appends to /app/people and echoes the new index,
        // count - 1.
        write("app/resources/people.php", "<?php\nclass people {\n"
            + " function onList() { zput('/request/view', 'JSON'); zput('/request/json/output', zget('/app/people', array())); render_view(); }\n"
            + " function onCreate() { $all = zget('/app/people', array()); $all[] = json_decode(file_get_contents('php://input'), true);\n"
            + "  zput('/app/people', $all); zput('/request/status', 201); echo count($all) - 1; }\n"
            + " function onRetrieve() { $all = zget('/app/people'); echo $all[zget('/request/params/peopleId')]['name']; }\n}\n");
        // Defines no class, so a request to /resources/plain finds no resource class to call.
        write("app/resources/plain.php", "<?php\n");
        // Creates the person table, so this script can succeed only once per app run;
        // dataFunctions is the only caller.
        write("public/data.php", "<?php\n$dm = data_manager('mydb');\n"
            + "data_exec($dm, 'CREATE TABLE person (id INT GENERATED ALWAYS AS IDENTITY, name VARCHAR(20), age INT)');\n"
            + "echo data_exec($dm, 'INSERT INTO person (name, age) VALUES (?, ?)', array('ann', 31)), ' ';\n"
            + "echo data_insert($dm, 'INSERT INTO person (name, age) VALUES (?, ?)', array('ID'), array('bo', 25)), ' ';\n"
            + "echo json_encode(data_exec($dm, 'SELECT name, age FROM person WHERE age > ? ORDER BY name', array(20))), ' ';\n"
            + "echo json_encode(data_query_first($dm, 'SELECT name FROM person WHERE name = :name', array('name' => 'bo'))), ' ';\n"
            + "echo data_update($dm, 'UPDATE person SET age = age + 1', null), ' ';\n"
            + "echo var_export(data_transaction($dm, function($dm) { data_exec($dm, 'DELETE FROM person'); return false; }), true), ' ';\n"
            + "echo var_export(data_transaction($dm, function($dm) { data_exec($dm, 'DELETE FROM person WHERE age > 30'); }), true), ' ';\n"
            + "$it = data_query_iterator($dm, 'SELECT name, age FROM person', null);\n"
            + "while (data_iter_has_next($it)) { $r = data_iter_next($it); echo $r['name'], $r['age'], ' '; }\n");
        // The @ operator suppresses PHP warnings, so only the return values and data_last_error
        // reach the output.
        write("public/dataerror.php", "<?php\n$dm = data_manager('mydb');\n"
            + "echo var_export(@data_exec($dm, 'SELECT * FROM nothere'), true), ' ', json_encode(data_last_error()), ' ';\n"
            + "echo var_export(@data_update($dm, 'UPDATE nothere SET a = 1', null), true), ' ';\n"
            + "echo var_export(@data_manager('nodb'), true), ' ', var_export(@data_exec('x', 'SELECT 1'), true), ' ', data_last_error()['message'];\n");
        write("public/index.html", "home");
        write("public/page.groovy", "print 'groovy page'");
        write("app/resources/notes.groovy", "def onList() { print 'groovy notes' }\n");
        // Used by @AfterAll; it posts to /app#stop.
        write("public/stop.php", "<?php zpost('/app#stop', true);");
        // Starts only after every file above has been written.
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        send(client, "GET", "/stop.php", null);
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    /**
     * A null body sends no body. headers holds name/value pairs; the length check matters because
     * Builder.headers rejects an empty array.
     */
    static HttpResponse<String> send(HttpClient c, String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return c.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void superglobals() throws Exception {
        // %5B%5D is the encoded form of [], so PHP turns a into the list ["1","2"] and b[x][y]
        // into {"x":{"y":"3"}}. $_POST stays [] on a GET, and QUERY_STRING comes back still
        // encoded.
        HttpResponse<String> r = send(client, "GET", "/hello.php?name=ann&a%5B%5D=1&a%5B%5D=2&b%5Bx%5D%5By%5D=3", null, "Cookie", "c=v");
        assertEquals(200, r.statusCode());
        assertEquals("Hello ann [\"1\",\"2\"] {\"x\":{\"y\":\"3\"}} [] GET name=ann&a%5B%5D=1&a%5B%5D=2&b%5Bx%5D%5By%5D=3 {\"c\":\"v\"}", r.body());
        // A form POST fills $_POST, including q as a list. a and b are absent from the query, so
        // each prints null, and no Cookie header means $_COOKIE is [].
        r = send(client, "POST", "/hello.php?name=bo", "p=1&q%5B%5D=2&q%5B%5D=3", "Content-Type", "application/x-www-form-urlencoded");
        assertEquals("Hello bo null null {\"p\":\"1\",\"q\":[\"2\",\"3\"]} POST name=bo []", r.body());
    }

    @Test
    void globalContextEventsAndViews() throws Exception {
        // Traces gc.php in order: 5, the nested array, true for x in zlist('/app'), deleted, false
        // after the delete, the root path, root because is_dir finds the directory, then fired
        // from the handler.
        assertEquals("5 {\"k\":[1,2]} true deleted false /config/root root fired", send(client, "GET", "/gc.php", null).body());
        HttpResponse<String> r = send(client, "GET", "/view.php", null);
        // Whitespace is stripped so that the check does not depend on how the JSON view formats
        // its output. The Content-Type check uses startsWith, so a charset suffix is allowed.
        assertEquals("{\"a\":[1,2],\"b\":\"c\"}", r.body().replaceAll("\\s", ""));
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/json"));
    }

    @Test
    void restResource() throws Exception {
        // The first POST appends to an empty /app/people and echoes 1 - 1 = 0. It gets 201 because
        // onCreate sets /request/status; the second POST echoes 1.
        HttpResponse<String> r = send(client, "POST", "/resources/people", "{\"name\":\"ann\"}", "Content-Type", "application/json");
        assertEquals(201, r.statusCode());
        assertEquals("0", r.body());
        assertEquals("1", send(client, "POST", "/resources/people", "{\"name\":\"bo\"}", "Content-Type", "application/json").body());
        assertEquals("bo", send(client, "GET", "/resources/people/1", null).body());
        assertEquals("[{\"name\":\"ann\"},{\"name\":\"bo\"}]", send(client, "GET", "/resources/people", null).body().replaceAll("\\s", ""));
        // people has no onDelete, so DELETE answers 405 with the method name and the class name.
        r = send(client, "DELETE", "/resources/people/1", null);
        assertEquals(405, r.statusCode());
        assertEquals("The method onDelete is not defined in the resource class people.", r.body());
        r = send(client, "GET", "/resources/plain", null);
        assertEquals(404, r.statusCode());
        assertEquals("The resource class plain is not defined.", r.body());
    }

    @Test
    void zeroCoreFilesAndGroovyBesidePhp() throws Exception {
        // "/" serves public/index.html, and .groovy pages and resources run next to the PHP ones.
        assertEquals("home", send(client, "GET", "/", null).body());
        assertEquals("groovy page", send(client, "GET", "/page.groovy", null).body());
        assertEquals("groovy notes", send(client, "GET", "/resources/notes", null).body());
        assertEquals(404, send(client, "GET", "/nothing", null).statusCode());
    }

    @Test
    void dataFunctions() throws Exception {
        // Trace of data.php: the INSERT updates 1 row. data_insert returns the generated ID 2. age
        // > 20 keeps ann 31 and bo 25 in name order. The named parameter finds bo. UPDATE touches
        // 2 rows. A callback returning false gives false and keeps both rows. The second
        // transaction gives true and deletes ann (now 32). The iterator prints bo26.
        assertEquals("1 2 [{\"name\":\"ann\",\"age\":31},{\"name\":\"bo\",\"age\":25}] {\"name\":\"bo\"} 2 false true bo26 ",
            send(client, "GET", "/data.php", null).body());
        // A failed query returns NULL and records message, sqlstate and code; json_encode writes /
        // as \/. A failed update returns false. An unknown database or a non-manager argument
        // gives NULL, and the last error becomes the missing-argument message.
        assertEquals("NULL {\"message\":\"Table\\/View 'NOTHERE' does not exist.\",\"sqlstate\":\"42X05\",\"code\":30000} false NULL NULL"
            + " A mandatory argument is missing or empty.", send(client, "GET", "/dataerror.php", null).body());
    }

    @Test
    void sessionInUserZone() throws Exception {
        // Its own CookieManager keeps the session cookie, so the count rises 1, 2, 3. The session
        // is visible in the user zone only from the second request on. The shared client sends no
        // cookie and starts a new session at 1.
        HttpClient c = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
        assertEquals("1 nouser", send(c, "GET", "/count.php", null).body());
        assertEquals("2 user", send(c, "GET", "/count.php", null).body());
        assertEquals("3 user", send(c, "GET", "/count.php", null).body());
        assertEquals("1 nouser", send(client, "GET", "/count.php", null).body());
    }
}
