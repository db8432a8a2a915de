/*
 * Starts a real zero process in a temporary application directory and checks the flow module end
 * to end over HTTP, with a GreenMail SMTP server on loopback that receives the mails the flows
 * send. The BeforeAll method writes every file the tests need: resolved modules, config, flow
 * documents under public/, scripts, views, models, a service, and XML and XSL inputs. It then
 * launches the process once. All tests share that process, its port, the HTTP client and the mail
 * server through static fields. Each test drives flow instances with send, usually starting one
 * with start and then resuming it on the URLs its activities declare. AfterAll stops the app
 * through a script, and only then stops the mail server.
 */
package zero.assemble.flow;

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

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import zero.TestApps;

/** Flows under public/ of an application that uses the flow module, started and resumed over HTTP on loopback. */
class FlowTest {
    /**
     * Temporary application root managed by JUnit; it is static so that the single BeforeAll can
     * fill it and every test runs against the same app.
     */
    @TempDir static Path app;
    /**
     * HTTP port chosen in run and written into config/zero.config; send builds every URL from it.
     */
    static int port;
    /**
     * The running application; stop waits on it and kills it if it does not exit.
     */
    static Process zero;
    /**
     * Loopback SMTP server whose port goes into the connection defaults, so that sendMail and
     * webUI deliveries land here and mail(subject) can read them.
     */
    static GreenMail mail;
    /**
     * Every request the tests make is forced to HTTP/1.1.
     */
    static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Resolves name against the shared app directory.
     */
    static void write(String name, String text) throws Exception {
        TestApps.write(app, name, text);
    }

    @BeforeAll
    static void run() throws Exception {
        // Picked before any file is written because the port is embedded in zero.config and in the
        // echo service's URL template.
        port = TestApps.freePort();
        // Declares the modules the app is resolved with. The tests rely on the flow and management
        // ones for .flow URLs, /flowmonitor and /flowadmin, and on the resource one for
        // /resources/coll.
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.resource=022_resource",
            "zero.assemble.flow.management=008_management", "zero.assemble.flow=007_flow"));
        // Started on its own free port before the config is written, since the config embeds
        // getSmtp().getPort().
        mail = new GreenMail(new ServerSetup(TestApps.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Points HTTP at port and the SMTP connection defaults at GreenMail, and sets the flow
        // sender address that the sendMail test checks through getFrom.
        write("config/zero.config", "/config/http/port = " + port + "\n/config/connection/defaults/smtp/hostname = \"127.0.0.1\"\n"
            + "/config/connection/defaults/smtp/port = " + mail.getSmtp().getPort() + "\n/config/assemble/flow/smtp/from = \"flow@example.invalid\"\n");
        // Static page that the timer part of loopsLinksErrorsAndPick requests repeatedly, only to
        // generate traffic.
        write("public/index.html", "home");
        // Requested by stop(); it posts the app's stop event.
        write("public/stop.groovy", "zpost('/app#stop', true)");
        // counter: n starts at 0, and the receive-reply to the starting GET returns the instance
        // location. inc makes n 1, then the instance waits for a POST to next and answers GET done
        // with n and the posted field a; for example, a=1 gives "n=1 got=1".
        write("public/counter.flow", "<process name='counter'>\n <variable name='n' value='${0}'/>\n"
            + " <receive-replyGET name='start'><input value='${FLOW_LOCATION}'/></receive-replyGET>\n"
            + " <assign name='inc'><control source='start'/><copy from='${n + 1}' to='n'/></assign>\n"
            + " <receivePOST name='rcv' url='next'><control source='inc'/></receivePOST>\n"
            + " <replyGET name='rep' url='done'><control source='rcv'/><input value='n=${n} got=${rcv.a[0]}'/></replyGET>\n"
            + "</process>\n");
        // branches: for-each adds 1, 2 and 3, so total is 6, and the while doubles it while it is
        // below 20 (6, 12, 24). Only big's condition holds (24 > 10), so small and afterSmall
        // never run and path stays unset. fail divides by zero and recover follows its error link,
        // storing the message. pick then waits for either GET go or a one-second timer, and out
        // answers on result after choose.
        write("public/branches.flow", "<process name='branches'>\n <variable name='total' value='${0}'/>\n"
            + " <receive-replyGET name='start'><input value='${FLOW_LOCATION}'/></receive-replyGET>\n"
            + " <for-each name='loop' itemName='x'><control source='start'/><input value='${[1, 2, 3]}'/>\n"
            + "  <assign name='add'><copy from='${total + x}' to='total'/></assign></for-each>\n"
            + " <while name='grow' condition='total &lt; 20'><control source='loop'/>\n"
            + "  <assign name='dbl'><copy from='${total * 2}' to='total'/></assign></while>\n"
            + " <empty name='big'><control source='grow' transitionCondition='total &gt; 10'/></empty>\n"
            + " <empty name='small'><control source='grow' transitionCondition='total &lt;= 10'/></empty>\n"
            + " <assign name='afterSmall'><control source='small'/><copy from='small' to='path'/></assign>\n"
            + " <assign name='fail'><control source='big'/><copy from='${1 / 0}' to='boom'/></assign>\n"
            + " <assign name='recover'><control source='fail' error='yes'/><copy from='${fail_Exception.message}' to='err'/></assign>\n"
            + " <pick name='choose'><control source='recover'/><choice name='go' url='go'/><choice name='late' for='PT1S'/></pick>\n"
            + " <replyGET name='out' url='result'><control source='choose'/><control source='afterSmall'/>\n"
            + "  <input value='total=${total} err=${err != null} choice=${choose.choice} path=${binding.variables.path}'/></replyGET>\n"
            + "</process>\n");
        // rules: first and second both reply on url x, so the second one to be reached fails with
        // a duplicated-reply error. report has no control source and returns that error's message
        // on y. never depends on the failed second, so z is never answered.
        write("public/rules.flow", "<process name='rules'>\n"
            + " <receive-replyGET name='start'><input value='${FLOW_LOCATION}'/></receive-replyGET>\n"
            + " <replyGET name='first' url='x'><control source='start'/><input value='first'/></replyGET>\n"
            + " <replyGET name='second' url='x'><control source='start'/><input value='second'/></replyGET>\n"
            + " <replyGET name='report' url='y'><input value='${second_Exception.message}'/></replyGET>\n"
            + " <replyGET name='never' url='z'><control source='second'/><input value='never'/></replyGET>\n"
            + "</process>\n");
        // Script, template, model and custom activity used by ext.flow. The activity's metadata
        // declares one attribute, text, and its handler upper-cases it and appends "!".
        write("app/scripts/hello.groovy", "return \"script got ${who}\"");
        write("app/views/hi.gt", "Hi <%= who %>");
        write("app/assemble/models/hello.json", "{ \"fields\": { \"when\": { \"type\": \"date-time\" } } }"); // not given to hello.groovy
        write("app/assemble/activities/shout.groovy", "metadata = [ attributes: [ [ name: 'text' ] ], inputOccurrence: '0' ]\n"
            + "def onShoutActivity() { event.result = event.attributes[].text.toUpperCase() + '!' }\n");
        // ext: s runs hello.groovy with who=ann, and t renders hi.gt with the query parameter q. a
        // calls Integer.toHexString(255), giving "ff", and sh turns "hey ff" into "HEY FF!". out
        // joins the three results with "|".
        write("public/ext.flow", "<process name='ext'>\n <receiveGET name='start'/>\n"
            + " <script name='s' file='hello.groovy'><input name='who' value='ann'/></script>\n"
            + " <template name='t' file='hi.gt'><input name='who' value='${start.q[0]}'/></template>\n"
            + " <shout name='sh' text='hey ${a}'/>\n" // waits for a, its data source, though it comes first
            + " <action name='a' target='java.lang.Integer' operation='toHexString'><input value='${255}'/></action>\n"
            + " <replyGET name='out'><input value='${s}|${t}|${sh}'/></replyGET>\n</process>\n");
        // lit: the first copy is a literal holding an XML-escaped quote, a backslash sequence and
        // a dollar sign, all of which must come through unchanged. The second copy interpolates q,
        // and m calls Math.max(2.5, 1.5), yielding 2.5.
        write("public/lit.flow", "<process name='lit'>\n <receiveGET name='start'/>\n"
            + " <assign name='a'><control source='start'/><copy from='say &quot;hi&quot; C:\\t $5' to='x'/><copy from='n=${start.q[0]}' to='y'/></assign>\n"
            + " <action name='m' target='Math' operation='max'><control source='a'/><input value='${2.5d}'/><input value='${1.5d}'/></action>\n"
            + " <replyGET name='out'><input value='${x}|${y}|${m}'/></replyGET>\n</process>\n");
        // Items in document order b, a, c with prices 20, 5 and 8; shared by xml.flow, xslt.flow
        // and the monitor check in management.
        write("public/items.xml", "<items><item name='b' price='20'/><item name='a' price='5'/><item name='c' price='8'/></items>");
        // xml: sort orders the items by name ascending (a, b, c), and filter keeps those priced
        // below max=10. That leaves a (5) and c (8), which out returns as XML.
        write("public/xml.flow", "<process name='xml'>\n <receiveGET name='start'/>\n"
            + " <XPath name='names' select='//item/@name'><input file='items.xml'/></XPath>\n"
            + " <sort name='sorted' select='//item' orderBy='+@name'><input file='items.xml'/></sort>\n"
            + " <filter name='cheap' select='//item' condition='@price &lt; $max' max='10'><input value='${sorted}'/></filter>\n"
            + " <replyGET name='out'><input value='${cheap}'/></replyGET>\n</process>\n");
        // Minimal Atom feed with one entry titled First; read by the view flows and by the news
        // mail.
        write("public/feed.xml", "<feed xmlns='http://www.w3.org/2005/Atom'><title>News</title>"
            + "<id>urn:news</id><updated>2026-12-12T10:00:00Z</updated><entry><title>First</title><id>urn:1</id>"
            + "<updated>2026-12-12T09:00:00Z</updated></entry></feed>");
        // Writes FLOW.flow and RSS.flow, which are identical except for the reply's view
        // attribute, so xmlOperatorsAndViews can compare how each view renders the same feed root.
        for (String view : new String[] { "FLOW", "RSS" }) {
            write("public/" + view + ".flow", "<process name='feed'>\n <receiveGET name='start'/>\n"
                + " <XPath name='feed' select='/*'><input file='feed.xml'/></XPath>\n"
                + " <replyGET name='out' view='" + view + "'><input value='${feed[0]}'/></replyGET>\n</process>\n");
        }
        // Endpoints for rest.flow and the echo service: GET prints "served" plus q, and POST
        // prints "posted" plus the raw body.
        write("public/data.groovy", "def onGET() { print \"served ${request.params.q[]}\" }\n"
            + "def onPOST() { print \"posted ${request.input[].text}\" }\n");
        // Serves an Atom feed whose id and titles carry n. Its entries are titled n two, n one and
        // n three, with the summaries beta story, alpha story and gamma tale.
        write("public/news.groovy", "request.headers.out.'Content-Type' = 'application/atom+xml'\ndef n = request.params.n[]\n"
            + "print \"\"\"<feed xmlns='http://www.w3.org/2005/Atom'><title>News</title><id>urn:${n}</id><updated>2026-12-12T10:00:00Z</updated>\n"
            + "<entry><title>${n} two</title><id>urn:${n}:2</id><updated>2026-12-12T09:00:00Z</updated><summary>beta story</summary></entry>\n"
            + "<entry><title>${n} one</title><id>urn:${n}:1</id><updated>2026-12-12T08:00:00Z</updated><summary>alpha story</summary></entry>\n"
            + "<entry><title>${n} three</title><id>urn:${n}:3</id><updated>2026-12-12T07:00:00Z</updated><summary>gamma tale</summary></entry></feed>\"\"\"\n");
        // rest: g GETs data.groovy with q, and p POSTs "body " plus g's result as text/plain. out
        // joins both with "|".
        write("public/rest.flow", "<process name='rest'>\n <receiveGET name='start'/>\n"
            + " <GET name='g' target='/data.groovy?q=${start.q[0]}'/>\n"
            + " <POST name='p' target='/data.groovy'><input value='body ${g}' content-type='text/plain'/></POST>\n"
            + " <replyGET name='out'><input value='${g}|${p}'/></replyGET>\n</process>\n");
        // feeds: reads the news feed as a and as b, aggregates them under the title All, filters
        // on keywords, sorts by title ascending, drops entries whose summary repeats, and
        // truncates to one entry. out replies with the deduplicated feed, and first, on url first,
        // replies with the truncated one.
        write("public/feeds.flow", "<process name='feeds'>\n <receiveGET name='start'/>\n"
            + " <feed name='a' url='/news.groovy?n=a'/>\n <feed name='b' url='/news.groovy?n=b'/>\n"
            + " <aggregateFeeds name='all' title='All' description='both' link='/' id='urn:all'><input value='${a}'/><input value='${b}'/></aggregateFeeds>\n"
            + " <filterFeed name='f' keywords=\"story,it's\"><input value='${all}'/></filterFeed>\n"
            + " <sortFeed name='s' orderBy='+title'><input value='${f}'/></sortFeed>\n"
            + " <unique name='u' by='atom:summary'><input value='${s}'/></unique>\n"
            + " <truncate name='t' number='1'><input value='${u}'/></truncate>\n"
            + " <replyGET name='out'><input value='${u}'/></replyGET>\n"
            + " <replyGET name='first' url='first'><control source='out'/><input value='${t}'/></replyGET>\n</process>\n");
        // Registers the service echo with a required q and a URL template pointing back at
        // data.groovy on this app's port; used by /services/echo and invoke.flow.
        write("app/assemble/services/echo.xml", "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:z='http://www.projectzero.org/assemble/component'>"
            + "<title>echo</title><id>urn:echo</id><updated>2026-12-12T10:00:00Z</updated><z:parameter name='q' required='true'/>"
            + "<link rel='http://www.projectzero.org/assemble/component/url-template' type='text/plain' href='http://127.0.0.1:"
            + port + "/data.groovy?q={q}'/></entry>");
        // Same steps as counter, but started by a plain receiveGET that replies nothing, so the
        // instance id has to be found through /flowmonitor. rcv is interpolated whole rather than
        // by field.
        write("public/notes.flow", "<process name='counter'>\n <variable name='n' value='${0}'/>\n <receiveGET name='start'/>\n"
            + " <assign name='inc'><control source='start'/><copy from='${n + 1}' to='n'/></assign>\n"
            + " <receivePOST name='rcv' url='next'><control source='inc'/></receivePOST>\n"
            + " <replyGET name='rep' url='done'><control source='rcv'/><input value='n=${n} got=${rcv}'/></replyGET>\n</process>\n");
        // Atom collection kept as an id-to-title map in app.coll. Create assigns id size+1 and
        // answers 201 with a Location. Every entry carries an edit link to /resources/coll/id,
        // built from the request's Host header.
        write("app/resources/coll.groovy", "def entry(id, t) { \"<entry xmlns='http://www.w3.org/2005/Atom'><title>${t}</title><id>urn:c:${id}</id>"
            + "<updated>2026-12-12T10:00:00Z</updated><link rel='edit' href='http://${request.headers.in.Host[]}/resources/coll/${id}'/></entry>\" }\n"
            + "def all() { app.coll[] ?: [:] }\ndef title() { new XmlSlurper().parseText(request.input[].text).title.text() }\n"
            + "def atom() { request.headers.out.'Content-Type' = 'application/atom+xml' }\n"
            + "def onList() { atom(); print \"<feed xmlns='http://www.w3.org/2005/Atom'><title>C</title><id>urn:c</id><updated>2026-12-12T10:00:00Z</updated>"
            + "${all().collect { k, v -> entry(k, v) }.join()}</feed>\" }\n"
            + "def onCreate() { def m = all(); def id = String.valueOf(m.size() + 1); m[id] = title(); app.coll = m; request.status = 201\n"
            + " request.headers.out.Location = \"/resources/coll/${id}\"; atom(); print entry(id, m[id]) }\n"
            + "def onRetrieve() { atom(); print entry(request.params.collId[], all()[request.params.collId[]]) }\n"
            + "def onUpdate() { def m = all(); m[request.params.collId[]] = title(); app.coll = m; atom(); print entry(request.params.collId[], m[request.params.collId[]]) }\n"
            + "def onDelete() { def m = all(); m.remove(request.params.collId[]); app.coll = m }\n");
        // app: creates an entry titled first, retrieves it, and sets the title inside c to second
        // in place. It then updates, lists (one entry, titled second), deletes, and lists again
        // (no entries). The XPath counts yield numbers, so the reply is "1.0 second 0.0".
        write("public/app.flow", "<process name='app'>\n <receiveGET name='start'/>\n"
            + " <createEntry name='c' url='/resources/coll'><input value=\"&lt;entry xmlns='http://www.w3.org/2005/Atom'>&lt;title>first&lt;/title>&lt;/entry>\"/></createEntry>\n"
            + " <retrieveEntry name='r'><input value='${c}'/></retrieveEntry>\n"
            + " <assign name='edit'><control source='r'/><copy from=\"${c.getElementsByTagNameNS('*', 'title').item(0).setTextContent('second')}\" to='ignored'/></assign>\n"
            + " <updateEntry name='u'><control source='edit'/><input value='${c}'/></updateEntry>\n"
            + " <listEntries name='l' url='/resources/coll'><control source='u'/></listEntries>\n"
            + " <deleteEntry name='d'><control source='l'/><input value='${c}'/></deleteEntry>\n"
            + " <listEntries name='l2' url='/resources/coll'><control source='d'/></listEntries>\n"
            + " <replyGET name='out'><input value=\"${evalXPath(l, 'count(//atom:entry)')} ${evalXPath(l, 'string(//atom:entry/atom:title)')} "
            + "${evalXPath(l2, 'count(//atom:entry)')}\"/></replyGET>\n</process>\n");
        // invoke: calls the echo service with q taken from the query, so q=yo yields data.groovy's
        // "served yo".
        write("public/invoke.flow", "<process name='invoke'>\n <receiveGET name='start'/>\n"
            + " <invoke name='i' service='echo'><input name='q' value='${start.q[0]}'/></invoke>\n"
            + " <replyGET name='out'><input value='${i}'/></replyGET>\n</process>\n");
        // mail: note's subject and body take who from the query, and news mails the feed root read
        // from feed.xml. out replies only after both sends.
        write("public/mail.flow", "<process name='mail'>\n <receiveGET name='start'/>\n"
            + " <sendMail name='note' address='ann@example.invalid' sender='flow@example.invalid' subject='Hello ${start.who[0]}'>"
            + "<input value='Dear ${start.who[0]}'/></sendMail>\n"
            + " <XPath name='feed' select='/*'><input file='feed.xml'/></XPath>\n"
            + " <sendMail name='news' address='bo@example.invalid' sender='flow@example.invalid' subject='News'><input value='${feed[0]}'/></sendMail>\n"
            + " <replyGET name='out'><control source='note'/><control source='news'/><input value='sent'/></replyGET>\n</process>\n");
        // task: a webUI titled by what and assigned to who. out answers on result with the
        // submitted decision or, when the form carried no decision field, with the simple class
        // name of approve.age.
        write("public/task.flow", "<process name='task'>\n <receiveGET name='start'/>\n"
            + " <webUI name='approve' title='Approve ${start.what[0]}' assignTo='${start.who[0]}'/>\n"
            + " <replyGET name='out' url='result'><control source='approve'/><input value='decision=${approve.decision ? approve.decision[0] : approve.age.getClass().simpleName}'/></replyGET>\n</process>\n");
        // Model named by the typed form's type=person: name is required and age is an integer.
        write("app/models/person.json", "{ \"fields\": { \"name\": { \"type\": \"string\", \"required\": true }, \"age\": { \"type\": \"integer\" } } }");
        // View that the humanTask test receives on GET of the approve URL.
        write("app/views/approve.gt", "<form method='post'><input name='decision' value='yes'/></form>");
        // Stylesheet with a parameter, tag, that lists item names in document order.
        write("public/names.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:param name='tag'/>"
            + "<xsl:template match='/'><names tag='{$tag}'><xsl:for-each select='//item'><n><xsl:value-of select='@name'/></n></xsl:for-each></names>"
            + "</xsl:template></xsl:stylesheet>");
        // xslt: transforms items.xml with names.xsl, passing tag=T through the variables input.
        write("public/xslt.flow", "<process name='xslt'>\n <receiveGET name='start'/>\n"
            + " <XSLT name='x' url='/names.xsl'><input file='items.xml'/><input name='variables' value=\"${[tag: 'T']}\"/></XSLT>\n"
            + " <replyGET name='out'><input value='${x}'/></replyGET>\n</process>\n");
        // Launched only after every file exists.
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        // Asks the app to stop itself through stop.groovy.
        send("GET", "/stop.groovy", null);
        boolean stopped = zero.waitFor(30, TimeUnit.SECONDS);
        // Killed before the assertion, so a hung process does not outlive a failed run.
        if (!stopped) zero.destroyForcibly();
        assertTrue(stopped);
        // The mail server goes last, after the app that sends to it has exited.
        mail.stop();
    }

    /**
     * headers are alternating names and values, as HttpRequest.Builder.headers expects. A null
     * body sends no body, whatever the method.
     */
    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The guard is needed because Builder.headers rejects an empty array.
        if (headers.length > 0) b.headers(headers);
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Starts an instance of the flow; its first reply is the instance's location. */
    static String start(String flow) throws Exception {
        // Expects the start activity to reply 200 with the instance location.
        HttpResponse<String> r = send("GET", flow, null);
        assertEquals(200, r.statusCode(), r.body());
        // The reply is a JSON string, so its quotes are stripped to leave a path such as
        // /counter.flow/id followed by the instance id.
        String location = r.body().replace("\"", "");
        // Instance paths are the flow path followed by a segment beginning with "id".
        assertTrue(location.startsWith(flow + "/id"), location);
        return location;
    }

    @Test
    void counterStartsAndResumes() throws Exception {
        String flow = start("/counter.flow");
        // The form field a=1 becomes rcv.a, a list, so rcv.a[0] gives "1".
        assertEquals(200, send("POST", flow + "/next", "a=1", "Content-Type", "application/x-www-form-urlencoded").statusCode());
        HttpResponse<String> r = send("GET", flow + "/done", null);
        assertEquals("\"n=1 got=1\"", r.body());
        // The reply reports its own URL in Location.
        assertEquals(flow + "/done", r.headers().firstValue("Location").get());
        // A second GET on done fails with 500 once the instance has answered it.
        assertEquals(500, send("GET", flow + "/done", null).statusCode());
        // An unknown instance id gives 404 rather than 500.
        assertEquals(404, send("GET", "/counter.flow/id0000000000-0000-0000-0000-000000000000/done", null).statusCode());
        // An extra path segment after an activity URL also gives 404.
        assertEquals(404, send("GET", flow + "/done/more", null).statusCode());
    }

    @Test
    void loopsLinksErrorsAndPick() throws Exception {
        String flow = start("/branches.flow");
        // The pick is still waiting, so result is not yet answerable and gives 500.
        assertEquals(500, send("GET", flow + "/result", null).statusCode());
        // Ends the pick with choice go; the response itself is not checked.
        send("GET", flow + "/go", null);
        assertEquals("\"total=24 err=true choice=go path=null\"", send("GET", flow + "/result", null).body());
        flow = start("/branches.flow");
        // Waits past the one-second timer; from then on the timer fires only as a side effect of
        // later requests.
        Thread.sleep(1100);
        // a due timer fires at the end of about one request in twenty
        for (int i = 0; i < 300; i++) {
            // At about one in twenty, 300 requests give roughly 15 chances for the due timer to
            // fire.
            send("GET", "/index.html", null);
        }
        // Same totals as before, but this time the pick was resolved by the late branch.
        assertEquals("\"total=24 err=true choice=late path=null\"", send("GET", flow + "/result", null).body());
    }

    @Test
    void oneReplyPerRequest() throws Exception {
        String flow = start("/rules.flow");
        assertEquals("\"first\"", send("GET", flow + "/x", null).body());
        // The message comes from the duplicated second reply, through second_Exception.
        assertEquals("\"Duplicated reply activity in flow\"", send("GET", flow + "/y", null).body());
        // never waits on second, which failed, so z is never answered.
        assertEquals(500, send("GET", flow + "/z", null).statusCode());
    }

    @Test
    void extensionActivities() throws Exception {
        // One request runs the whole flow, because every reply is tied to the starting GET.
        assertEquals("\"script got ann|Hi bo|HEY FF!\"", send("GET", "/ext.flow?q=bo", null).body());
        // Expected JSON escaping: quotes become \" and the backslash doubles, while $5 stays
        // literal.
        assertEquals("\"say \\\"hi\\\" C:\\\\t $5|n=bo|2.5\"", send("GET", "/lit.flow?q=bo", null).body());
    }

    @Test
    void xmlOperatorsAndViews() throws Exception {
        HttpResponse<String> r = send("GET", "/xml.flow", null);
        // The filter result is XML and is served as text/xml.
        assertEquals("text/xml", r.headers().firstValue("Content-Type").get());
        assertTrue(r.body().endsWith("<items><item name=\"a\" price=\"5\"/><item name=\"c\" price=\"8\"/></items>"), r.body());
        // XSLT reads the unsorted file, so the names keep document order b, a, c.
        assertTrue(send("GET", "/xslt.flow", null).body().endsWith("<names tag=\"T\"><n>b</n><n>a</n><n>c</n></names>"));
        r = send("GET", "/FLOW.flow", null);
        // The FLOW view returns the Atom root unchanged, with the Atom content type.
        assertEquals("application/atom+xml", r.headers().firstValue("Content-Type").get());
        assertTrue(r.body().contains("<entry><title>First</title>"), r.body());
        r = send("GET", "/RSS.flow", null);
        // The RSS view converts the feed, and its title News appears in a description element.
        assertTrue(r.headers().firstValue("Content-Type").get().startsWith("application/rss+xml"));
        assertTrue(r.body().contains("<rss") && r.body().contains("<description>News</description>"), r.body());
    }

    @Test
    void management() throws Exception {
        // a flow that does not tell its instance: the monitor lists it
        HttpResponse<String> r = send("GET", "/notes.flow", null);
        assertEquals(200, r.statusCode());
        assertEquals("", r.body());
        // Captures the id of a suspended notes instance from a row of the monitor's HTML table.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/notes.flow/</td><td class=\"id\">([^<]+)</td><td class=\"state\">SUSPENDED")
            .matcher(send("GET", "/flowmonitor", null).body());
        assertTrue(m.find());
        // An empty POST makes rcv an empty map, hence got=[:] in the next reply.
        assertEquals(200, send("POST", "/notes.flow/" + m.group(1) + "/next", "").statusCode());
        assertEquals("\"n=1 got=[:]\"", send("GET", "/notes.flow/" + m.group(1) + "/done", null).body());

        String counter = start("/counter.flow");
        // The id is the last path segment of the location.
        String id = counter.substring(counter.lastIndexOf('/') + 1);
        String xml = send("GET", "/xml.flow", null).headers().firstValue("Location").get();
        // The Location splits into "", "xml.flow" and the id, so index 2 is the id.
        String xmlId = xml.split("/")[2];
        // The monitor returns one variable's value; the XML declaration is stripped before
        // comparing.
        assertEquals("<items><item name=\"a\" price=\"5\"/><item name=\"c\" price=\"8\"/></items>",
            send("GET", "/flowmonitor/" + xmlId + "?variable=cheap", null).body().replaceAll("<\\?xml[^>]*>", ""));
        assertEquals(404, send("GET", "/flowmonitor/id0000000000-0000-0000-0000-000000000000?variable=cheap", null).statusCode());
        assertTrue(send("GET", "/flowmonitor", null).body().contains(id + "</td><td class=\"state\">SUSPENDED"));
        // only finished instances are removed
        String form = "application/x-www-form-urlencoded";
        // Naming the still-suspended counter instance gives 500.
        assertEquals(500, send("POST", "/flowadmin/cleanup", "flow-uri=/counter.flow/&flow-id=" + id, "Content-Type", form).statusCode());
        // Without a form, cleanup removes finished instances (here the xml one) and answers 204,
        // leaving the suspended counter listed.
        assertEquals(204, send("POST", "/flowadmin/cleanup", "").statusCode());
        String list = send("GET", "/flowmonitor", null).body();
        assertTrue(list.contains(id) && !list.contains(xmlId), list);
        assertTrue(send("POST", "/flowadmin/cancel", "flow-uri=/counter.flow/&flow-id=" + id, "Content-Type", form).body()
            .contains("The instance " + id + " of the flow /counter.flow/ is canceled."));
        // A canceled instance no longer accepts next.
        assertEquals(500, send("POST", counter + "/next", "").statusCode());
        // Once the instance is canceled, targeted cleanup succeeds and the id leaves the monitor.
        assertEquals(200, send("POST", "/flowadmin/cleanup", "flow-uri=/counter.flow/&flow-id=" + id, "Content-Type", form).statusCode());
        assertTrue(!send("GET", "/flowmonitor", null).body().contains(id));

        // Flow source managed through /flowadmin/flows; the path after flows maps to
        // public/sub/made.flow.
        String flow = "<process name='made'><receiveGET name='start'/><replyGET name='r'><input value='made'/></replyGET></process>";
        assertEquals(200, send("POST", "/flowadmin/flows/sub/made.flow", flow, "Content-Type", "application/xml").statusCode());
        // Creating a flow that already exists gives 406.
        assertEquals(406, send("POST", "/flowadmin/flows/sub/made.flow", flow, "Content-Type", "application/xml").statusCode());
        assertEquals(flow, send("GET", "/flowadmin/flows/sub/made.flow", null).body().strip());
        assertTrue(send("GET", "/flowadmin/flows", null).body().contains("{\"flowURI\":\"public/sub/made.flow\""));
        assertEquals("\"made\"", send("GET", "/sub/made.flow", null).body());
        // PUT replaces the source, and the next GET runs the new version.
        assertEquals(204, send("PUT", "/flowadmin/flows/sub/made.flow", flow.replace("value='made'", "value='changed'"),
            "Content-Type", "application/xml").statusCode());
        assertEquals("\"changed\"", send("GET", "/sub/made.flow", null).body());
        // DELETE removes both the source and the flow's URL.
        assertEquals(204, send("DELETE", "/flowadmin/flows/sub/made.flow", null).statusCode());
        assertEquals(404, send("GET", "/flowadmin/flows/sub/made.flow", null).statusCode());
        assertEquals(404, send("GET", "/sub/made.flow", null).statusCode());
    }

    @Test
    void restFeedsAndServices() throws Exception {
        // data.groovy's GET output becomes the POST body, so "zz" appears twice.
        assertEquals("\"served zz|posted body served zz\"", send("GET", "/rest.flow?q=zz", null).body());
        HttpResponse<String> r = send("GET", "/feeds.flow", null);
        assertEquals("application/atom+xml", r.headers().firstValue("Content-Type").get());
        // Each title match becomes its text plus a comma and every other character a lone comma;
        // collapsing commas and dropping the leading one leaves the titles in order. The b entries
        // are gone because after sorting "a one" precedes "b one" and unique keeps the first per
        // summary, and no gamma tale entry remains after the filter.
        assertEquals("All,a one,a two,", r.body().replaceAll("<title>([^<]*)</title>|.", "$1,").replaceAll(",+", ",").substring(1));
        // The Location ends with a slash, so appending first reaches the first reply's URL.
        String flow = r.headers().firstValue("Location").get();
        r = send("GET", flow + "first", null);
        // truncate kept only one entry.
        assertEquals("All,a one,", r.body().replaceAll("<title>([^<]*)</title>|.", "$1,").replaceAll(",+", ",").substring(1));
        assertEquals("\"1.0 second 0.0\"", send("GET", "/app.flow", null).body());
        // echo is served at /services/echo, with q substituted into its URL template.
        r = send("GET", "/services/echo?q=hi", null);
        assertEquals(200, r.statusCode());
        assertEquals("served hi", r.body());
        assertEquals("served yo", send("GET", "/invoke.flow?q=yo", null).body());
    }

    static MimeMessage mail(String subject) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, because a mail may reach the server
        // after the HTTP reply; the first message with an exact subject match is returned.
        for (int i = 0; i < 100; i++) {
            for (MimeMessage m : mail.getReceivedMessages()) {
                if (m.getSubject().equals(subject)) return m;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no mail " + subject);
    }

    @Test
    void humanTask() throws Exception {
        HttpResponse<String> r = send("GET", "/task.flow?what=order&who=bo@example.invalid", null);
        assertEquals(200, r.statusCode());
        // The webUI mailed the assignee, using the task title as the subject.
        MimeMessage note = mail("Approve order");
        assertEquals("bo@example.invalid", note.getAllRecipients()[0].toString());
        // Extracts the instance path from the approve link, skipping the host.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"http://[^/]+(/task.flow/[^/]+)/approve\"").matcher(note.getContent().toString());
        assertTrue(m.find(), note.getContent().toString());
        String flow = m.group(1);
        // Before a decision, result gives 500.
        assertEquals(500, send("GET", flow + "/result", null).statusCode());
        assertEquals("<form method='post'><input name='decision' value='yes'/></form>", send("GET", flow + "/approve", null).body());
        // The posted form fields become approve's result, so decision[0] is "no".
        assertEquals(200, send("POST", flow + "/approve", "decision=no", "Content-Type", "application/x-www-form-urlencoded").statusCode());
        assertEquals("\"decision=no\"", send("GET", flow + "/result", null).body());
        // a form naming a resource type is validated and converted to it
        send("GET", "/task.flow?what=typed&who=bo@example.invalid", null);
        m = java.util.regex.Pattern.compile("href=\"http://[^/]+(/task.flow/[^/]+)/approve\"").matcher(mail("Approve typed").getContent().toString());
        assertTrue(m.find());
        flow = m.group(1);
        String form = "application/x-www-form-urlencoded";
        // age=x fails the integer field and gives 500; the task stays open, so the next POST is
        // accepted.
        assertEquals(500, send("POST", flow + "/approve", "type=person&age=x", "Content-Type", form).statusCode());
        assertEquals(200, send("POST", flow + "/approve", "type=person&name=ann&age=31", "Content-Type", form).statusCode());
        // age was converted to Integer, and with no decision field the reply shows that class
        // name.
        assertEquals("\"decision=Integer\"", send("GET", flow + "/result", null).body());
    }

    @Test
    void sendMail() throws Exception {
        assertEquals("\"sent\"", send("GET", "/mail.flow?who=ann", null).body());
        MimeMessage note = mail("Hello ann"), news = mail("News");
        assertEquals("Hello ann", note.getSubject());
        assertEquals("flow@example.invalid", note.getFrom()[0].toString());
        assertEquals("Dear ann", note.getContent().toString().trim());
        // The news mail renders the feed as an HTML list whose item carries the entry title First.
        assertTrue(news.getContent().toString().contains("<li>First: </li>"), news.getContent().toString());
    }
}
