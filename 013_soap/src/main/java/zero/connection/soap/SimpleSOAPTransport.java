/*
 * Sends the request held in the global context as one SOAP call and writes the status, headers and
 * body back under /connection/response. connect does all the work in order: it clears the old
 * response, reads the request headers and body, builds the envelope with envelope, posts it, and
 * hands the reply to bodyContents, which uses child and faultText to take the Body's contents
 * apart. Every exception, including a fault thrown by bodyContents, ends in the catch and is
 * stored as the response body.
 */
package zero.connection.soap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Transport of protocol "soap": wraps the request body (and the headers REST2SOAPHandler rendered,
 * allSOAPHeaders) in a SOAP 1.1 envelope, or 1.2 when /connection/request/protocol/version is
 * "1.2", POSTs it over HTTP to the target with the HTTP headers of httpHeaders, and gives the
 * contents of the reply's Body as the response body, the reply's HTTP headers as httpHeaders. A
 * SOAP fault, like any failure, becomes a ConnectionException in the response body.
 */
public class SimpleSOAPTransport implements Transport {

    private static final String CLASS_NAME = SimpleSOAPTransport.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, SimpleSOAPTransport.class.getPackage().getName() + ".messages");

    public static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";

    private static final String HTTP_HEADERS = "httpHeaders";
    private static final String ALL_SOAP_HEADERS = "allSOAPHeaders";

    @SuppressWarnings("unchecked")
    public void connect() {
        // Read outside the try so the catch can name it; a null target becomes the URL "null",
        // which fails and ends up as a ConnectionException.
        Object target = GlobalContext.zget("/connection/request/target", null);
        try {
            // Clearing first means a failed call leaves no response parts from an earlier call
            // next to the exception.
            GlobalContext.zdelete("/connection/response", true);
            Map<String, List<Object>> headers = CollectionUtilities.getHeadersFromContext("/connection/request/headers");
            Map<String, List<Object>> httpHeaders = new HashMap<String, List<Object>>();
            String soapHeaders = null;
            if (headers != null) {
                List<Object> h = headers.get(HTTP_HEADERS);
                // The httpHeaders entry carries one map of header lists as its first value;
                // anything else leaves the empty map.
                if (h != null && !h.isEmpty() && h.get(0) instanceof Map)
                    httpHeaders = (Map<String, List<Object>>) h.get(0);
                List<Object> s = headers.get(ALL_SOAP_HEADERS);
                if (s != null && !s.isEmpty())
                    soapHeaders = String.valueOf(s.get(0));
            }
            // The charset, utf-8 unless the HTTP headers give one, converts the body, encodes the
            // envelope bytes and goes into a default Content-Type.
            String charset = MIMEUtilities.getCharacterEncoding(httpHeaders, "utf-8");
            boolean soap12 = "1.2".equals(GlobalContext.zget("/connection/request/protocol/version", null));
            Object body = GlobalContext.zget("/connection/request/body", null);
            String envelope = envelope(soap12 ? SOAP12_NS : SOAP11_NS, soapHeaders,
                    body == null ? "" : DataUtilities.convertToString(body, charset));

            HttpURLConnection http = (HttpURLConnection) new URL(String.valueOf(target)).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            for (Map.Entry<String, List<Object>> e : httpHeaders.entrySet()) {
                // Content-Length and Host are skipped because the fixed-length mode and the URL
                // supply them.
                if (e.getKey() == null || "Content-Length".equalsIgnoreCase(e.getKey()) || "Host".equalsIgnoreCase(e.getKey()))
                    continue;
                for (Object v : e.getValue())
                    http.addRequestProperty(e.getKey(), String.valueOf(v));
            }
            // A caller's Content-Type wins; otherwise SOAP 1.2 with utf-8 sends
            // "application/soap+xml; charset=utf-8".
            if (http.getRequestProperty("Content-Type") == null)
                http.setRequestProperty("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=" + charset);
            byte[] bytes = envelope.getBytes(charset);
            // The length is in bytes, not characters, so "é" counts 2 in UTF-8; it must be set
            // before the output stream is opened.
            http.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = http.getOutputStream()) {
                out.write(bytes);
            }
            int status = http.getResponseCode();
            // For status 400 and above the error stream is read, because getInputStream would
            // throw; that stream can be null, which gives an empty reply.
            InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
            byte[] reply = in == null ? new byte[0] : in.readAllBytes();
            if (in != null)
                in.close();

            // The status is stored before the body is parsed, so a reply carrying a fault keeps
            // its status, for example 500, while the headers step is skipped and the body holds
            // the exception.
            GlobalContext.zput("/connection/response/status", status);
            byte[] contents = reply.length == 0 ? null : bodyContents(reply, target);
            Map<String, List<Object>> replyHeaders = new HashMap<String, List<Object>>();
            for (Map.Entry<String, List<String>> e : http.getHeaderFields().entrySet()) {
                if (e.getKey() != null)
                    replyHeaders.put(e.getKey(), new ArrayList<Object>(e.getValue()));
            }
            Map<String, List<Object>> responseHeaders = new HashMap<String, List<Object>>();
            CollectionUtilities.addToHeaders(responseHeaders, HTTP_HEADERS, replyHeaders);
            CollectionUtilities.mergeIntoContext("/connection/response/headers", responseHeaders, true);
            GlobalContext.zput("/connection/response/body", contents);
        } catch (Exception e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZA2012", new Object[] { target, e }, e);
            GlobalContext.zput("/connection/response/body",
                    e instanceof ConnectionException ? e : new ConnectionException("SOAP request to " + target + " failed: " + e, e));
        }
    }

    /**
     * Header and body text are inserted as they are, without escaping, so they must already be
     * XML; a null or empty soapHeaders gives no Header element.
     */
    private static String envelope(String ns, String soapHeaders, String body) {
        StringBuilder sb = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"").append(ns).append("\">");
        if (soapHeaders != null && soapHeaders.length() > 0)
            sb.append("<soapenv:Header>").append(soapHeaders).append("</soapenv:Header>");
        return sb.append("<soapenv:Body>").append(body).append("</soapenv:Body></soapenv:Envelope>").toString();
    }

    /** The first element in the reply's Body, as XML bytes; a Fault throws. */
    private static byte[] bodyContents(byte[] reply, Object target) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness supplies the local names and namespaces checked below; a reply with
        // a DOCTYPE fails to parse and reaches the catch in connect.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
        String ns = envelope.getNamespaceURI();
        // The reply's own envelope namespace, not the request's version, decides where Body and
        // Fault are looked for.
        if (!"Envelope".equals(envelope.getLocalName()) || !(SOAP11_NS.equals(ns) || SOAP12_NS.equals(ns)))
            throw new ConnectionException("Reply of " + target + " is no SOAP envelope");
        Element body = child(envelope, ns, "Body");
        // Takes the first element child of Body in any namespace, skipping text; no Body, or an
        // empty Body, gives a null response body.
        Element contents = body == null ? null : child(body, null, null);
        if (contents == null)
            return null;
        if ("Fault".equals(contents.getLocalName()) && ns.equals(contents.getNamespaceURI()))
            throw new ConnectionException("SOAP fault from " + target + ": " + faultText(contents));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only that element is serialized, always as UTF-8, whatever charset the request used.
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(contents), new StreamResult(out));
        return out.toByteArray();
    }

    private static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // With a null localName, the first element child is returned without reading ns.
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null
                    || (localName.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))))
                return (Element) n;
        }
        return null;
    }

    /** faultstring (SOAP 1.1) or Reason/Text (SOAP 1.2), else the fault's whole text. */
    private static String faultText(Element fault) {
        for (Node n = fault.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matching is by local name only; for SOAP 1.2 the text of Reason includes the text of
            // its Text children.
            if ("faultstring".equals(n.getLocalName()) || "Reason".equals(n.getLocalName()))
                return n.getTextContent().trim();
        }
        return fault.getTextContent().trim();
    }

    /**
     * Nothing is left to send or release after connect, so respond and discard do nothing.
     */
    public void respond() {
    }

    public void discard() {
    }
}
