/*
 * Starts the program in a temporary application configured for an in-VM ActiveMQ broker, and sends
 * and receives queue messages through Groovy scripts over HTTP. A second test uses the pooling
 * connection factory directly on its own broker. The process is started once in @BeforeAll and
 * stopped in @AfterAll through a script that posts the stop event.
 */
package zero.connection.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.TestApps;
import zero.connection.jms.config.PoolCleaner;
import zero.connection.jms.config.PoolingAwareConnectionFactory;

/** zero run in an application that uses zero.connection.jms with an embedded broker; the connection pool. */
class JmsTest {
    @TempDir static Path app;
    static int port;
    static Process zero;
    /**
     * HTTP/1.1 is set explicitly on the client used for every request to the application.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        port = TestApps.freePort();
        // The application resolves the web modules plus zero.connection.jms from the 011_jms
        // directory.
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.connection.jms=011_jms"));
        // The broker is in-VM, non-persistent and without JMX, so nothing outlives the process;
        // the JNDI property maps the name notes to the queue NOTES.
        write("config/zero.config", "/config/http/port = " + port + "\n"
            + "/config/connection/jms/broker = { \"initialContextFactory\": \"org.apache.activemq.jndi.ActiveMQInitialContextFactory\",\n"
            + "  \"providerUrl\": \"vm://zerotest?broker.persistent=false&broker.useJmx=false\", \"connectionFactory\": \"ConnectionFactory\",\n"
            + "  \"jndiProperties\": { \"queue.notes\": \"NOTES\" } }\n");
        // POST sends the request body with header kind=note. GET waits up to 2000 ms for a message
        // and prints its body and the kind header.
        write("public/queue.groovy", "import zero.core.connection.Connection\n"
            + "def onPOST() {\n def c = new Connection('notes', Connection.Operation.POST)\n"
            + " c.setProtocolConfiguration('jms', [connectionConfig: 'broker'])\n c.addRequestHeader('kind', 'note')\n"
            + " c.setRequestBody(request.input[].text)\n c.getResponse().getResponseStatus()\n print 'sent'\n}\n"
            + "def onGET() {\n def c = new Connection('notes', Connection.Operation.GET)\n"
            + " c.setProtocolConfiguration('jms', [connectionConfig: 'broker', timeout: '2000'])\n def r = c.getResponse()\n"
            + " print \"${r.getResponseBodyAsString()} ${r.getResponseHeader('kind')}\"\n}\n");
        write("public/stop.groovy", "zpost('/app#stop', true)");
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        // The stop request lets the process exit by itself, and the 30 second wait checks that it
        // does.
        send("GET", "/stop.groovy", null);
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static String send(String method, String path, String body) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Content-Type", "text/plain")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void scriptSendsAndReceivesThroughTheConnection() throws Exception {
        assertEquals("sent", send("POST", "/queue.groovy", "first"));
        assertEquals("sent", send("POST", "/queue.groovy", "second"));
        // Messages come back in the order sent, and the header prints in list form as [note].
        assertEquals("first [note]", send("GET", "/queue.groovy", null));
        assertEquals("second [note]", send("GET", "/queue.groovy", null));
        // On an empty queue the GET waits out its timeout and both body and header are null.
        assertEquals("null null", send("GET", "/queue.groovy", null));
    }

    @Test
    void pooledConnectionsAreReusedExpiredAndClosed() throws Exception {
        PoolingAwareConnectionFactory f = new PoolingAwareConnectionFactory(
            new ActiveMQConnectionFactory("vm://pooltest?broker.persistent=false&broker.useJmx=false"), 5, 300);
        Connection first = f.createConnection();
        f.returnConnection(first);
        // A returned connection is handed out again by the next createConnection.
        assertSame(first, f.createConnection());
        f.returnConnection(first);
        Thread.sleep(500);
        // After the 500 ms sleep, the returned connection is no longer handed out; it has been
        // closed and a new one is created.
        Connection second = f.createConnection();
        assertNotSame(first, second);
        assertTrue(((ActiveMQConnection) first).isClosed());
        f.returnConnection(second);
        assertFalse(((ActiveMQConnection) second).isClosed());
        // Closing all pools closes a connection that was returned and still open.
        PoolCleaner.closeAllCurrentPools();
        assertTrue(((ActiveMQConnection) second).isClosed());
    }
}
