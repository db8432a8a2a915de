/*
 * Runs one application that is both client and server over loopback. weather.groovy opens a
 * Connection to destination weather/<city>, and the configured REST2SOAPHandler fills
 * getWeather.gt and auth.gt into a SOAP envelope and posts it to soapserver.groovy. That script
 * parses the envelope and answers with either a weather result or a fault. The outer request waits
 * while the same server answers the inner one. The process starts once before all tests and is
 * stopped through stop.groovy after them.
 */
package zero.connection.soap;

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

/**
 * zero run in an application that uses zero.connection.soap: a destination renders a SOAP request from .gt
 * templates and sends it to a SOAP endpoint that a script of the same application serves on loopback.
 */
class SoapTest {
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
        write(".zero/private/resolved.properties", TestApps.resolved("web", "zero.connection.soap=013_soap"));
        // The URLMatch pattern weather/{city} takes city from the path. units comes from the
        // ?units=c query that weather.groovy adds, and the SOAPAction header is set from the
        // mapping.
        write("config/zero.config", "/config/http/port = " + port + "\n"
            + "/config/connection/destinations = { \"weather/*\": { \"handlers\": [ { \"class\": \"zero.connection.soap.REST2SOAPHandler\",\n"
            + "  \"config\": { \"endpointAddress\": \"http://127.0.0.1:" + port + "/soapserver.groovy\", \"r2sMapping\": [\n"
            + "    { \"RESTOperation\": \"GET\", \"URLMatch\": \"weather/{city}\", \"SOAPBodyTemplate\": \"getWeather.gt\",\n"
            + "      \"SOAPHeaderTemplate\": \"auth.gt\", \"SOAPAction\": \"urn:getWeather\" } ] } } ] } }\n");
        write("app/views/getWeather.gt", "<w:getWeather xmlns:w=\"urn:weather\">\n  <w:city><%= r2s_getParam('city') %></w:city>\n"
            + "  <w:units><%= r2s_getParam('units') %></w:units>\n</w:getWeather>\n");
        write("app/views/auth.gt", "<a:token xmlns:a=\"urn:auth\">secret</a:token>\n");
        // The reply echoes the city, units, header token and SOAPAction header, plus two day
        // elements with attributes. City "nowhere" gets status 500 with a SOAP fault instead.
        write("public/soapserver.groovy", "def onPOST() {\n def env = new XmlSlurper().parseText(request.input[].text)\n"
            + " request.headers.out.'Content-Type' = 'text/xml; charset=utf-8'\n def city = env.Body.getWeather.city.text()\n"
            + " def s = \"<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Body>\"\n"
            + " if (city == 'nowhere') { request.status = 500\n"
            + "  print s + '<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown city</faultstring></s:Fault></s:Body></s:Envelope>'; return }\n"
            + " print s + \"<w:getWeatherResponse xmlns:w='urn:weather'><w:city>${city}</w:city><w:units>${env.Body.getWeather.units.text()}</w:units>\" +\n"
            + "  \"<w:token>${env.Header.token.text()}</w:token><w:action>${request.headers.in.SOAPAction[]}</w:action>\" +\n"
            + "  \"<w:day n='1'>sun</w:day><w:day n='2'>rain</w:day></w:getWeatherResponse></s:Body></s:Envelope>\"\n}\n");
        // Prints the reply's Content-Type and body. A ConnectionException becomes status 502 with
        // the exception message as the body.
        write("public/weather.groovy", "import zero.core.connection.Connection\n"
            + "def r = new Connection(\"weather/${request.params.city[]}?units=c\", Connection.Operation.GET)\n"
            + "try { r = r.getResponse(); print \"${r.getResponseHeader('Content-Type')} ${r.getResponseBodyAsString()}\" }\n"
            + "catch (zero.core.connection.ConnectionException e) { request.status = 502; print e.message }\n");
        write("public/stop.groovy", "zpost('/app#stop', true)");
        zero = TestApps.run(app, "listening");
    }

    @AfterAll
    static void stop() throws Exception {
        get("/stop.groovy");
        assertTrue(zero.waitFor(30, TimeUnit.SECONDS));
    }

    static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void templateRequestGoesOutAsSoapAndTheReplyComesBackAsJson() throws Exception {
        // The SOAP reply comes back as JSON. Attributes become "@n", element text becomes "#text",
        // repeated day elements become an array, and the content type prints in list form.
        assertEquals("[application/json] {\"getWeatherResponse\":{\"city\":\"paris\",\"units\":\"c\",\"token\":\"secret\","
            + "\"action\":\"urn:getWeather\",\"day\":[{\"@n\":\"1\",\"#text\":\"sun\"},{\"@n\":\"2\",\"#text\":\"rain\"}]}}",
            get("/weather.groovy?city=paris").body());
    }

    @Test
    void soapFaultBecomesAnError() throws Exception {
        HttpResponse<String> r = get("/weather.groovy?city=nowhere");
        assertEquals(502, r.statusCode());
        // The fault message begins with "SOAP fault from " and ends with the faultstring.
        assertTrue(r.body().startsWith("SOAP fault from "), r.body());
        assertTrue(r.body().endsWith(": Unknown city"), r.body());
    }
}
