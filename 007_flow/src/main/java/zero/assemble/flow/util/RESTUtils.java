/*
 * Performs outgoing HTTP calls for flow activities and converts between flow values and HTTP
 * bodies. invoke sends a request through Connection, follows GET redirects up to a configured
 * limit and turns 4xx and 5xx statuses into exceptions. buildResponse then parses the body into a
 * DOM element, decoded JSON or text, according to its Content-Type. generateBody and
 * extractParamFromRequest do the reverse conversions for outgoing and incoming data. invokeService
 * resolves a named service's metadata, fills its URI template and can run an XSLT transform on the
 * response.
 */
package zero.assemble.flow.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.metadata.Transform;
import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.stream.utils.ByteArrayOutputStreamExt;
import zero.core.connection.Connection;
import zero.core.connection.Connection.Operation;
import zero.core.connection.Connection.Response;
import zero.core.connection.utils.DataUtilities;
import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.util.FirstElementList;
import zero.xml.XMLSerializer;

public class RESTUtils {

    private final static String CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$

    private final static String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded"; //$NON-NLS-1$

    /**
     * Configuration path for the maximum number of redirects; its value is cast to Long, so it
     * must be present before any redirect is followed.
     */
    private static final String CONFIG_MAX_REDIRECT = "/config/assemble/flow/http/max-redirect";

    private final static String CLASS_NAME = RESTUtils.class.getCanonicalName();

    /**
     * Messages such as REST_INVOCATION_REQUEST are keys resolved from the package's messages
     * bundle.
     */
    private final static Logger logger = Logger.getLogger(CLASS_NAME, RESTUtils.class.getPackage()
            .getName() + ".messages"); //$NON-NLS-1$

    /**
     * Besides returning the parsed result, stores the value and content type at /event/result and
     * /event/resultContentType, so the rest of the event can read them through GlobalContext.
     */
    public static InvocationResult invokeByActivity(Operation operation, String url, Map<String, List<Object>> headers,
            Object body) throws Exception {
        Response resp = invoke(operation, url, headers, body);
        InvocationResult result = buildResponse(resp);
        GlobalContext.zput("/event/result", result.getValue());
        GlobalContext.zput("/event/resultContentType", result.getContentType());
        return result;
    }

    public static Response invoke(Operation operation, String url, Map<String, List<Object>> headers, Object body)
            throws Exception {
        return invoke(operation, url, headers, body, 0);
    }

    /**
     * Recursive worker: each followed redirect calls itself with the Location URL and a count one
     * higher, reusing the same headers and body.
     */
    private static Response invoke(Operation operation, String url, Map<String, List<Object>> headers, Object body, int redirectCount)
            throws Exception {
        Connection connection = new Connection(url, operation);

        // Adds a default User-Agent when the new connection has none; the caller's headers are
        // applied afterwards.
        if (connection.getRequestHeader("User-Agent") == null) {
            // add request header
            connection.addRequestHeader("User-Agent", "Mozilla/5.0");
        }
        if (headers != null) {
            for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
                connection.setRequestHeader(entry.getKey(), entry.getValue());
            }
        }
        if (body != null) {
            connection.setRequestBody(body);
        }

        logger.logp(Level.INFO, CLASS_NAME, "invoke", "REST_INVOCATION_REQUEST", //$NON-NLS-1$
                new Object[] { operation, url });
        Response response = connection.getResponse();
        logger.logp(Level.INFO, CLASS_NAME, "invoke", "REST_INVOCATION_RESPONSE", //$NON-NLS-1$
                new Object[] { operation, url, response.getResponseStatus() });
        String status = response.getResponseStatus();
        if (status != null) {
            // The status is parsed as an integer, so a non-numeric status string throws
            // NumberFormatException.
            int statusCode = Integer.parseInt(status);
            // Redirects are followed only for GET. Other methods that get 301 or 302 receive the
            // redirect response as is, and so does a GET whose redirect has no Location header.
            if ((statusCode == 301 || statusCode == 302) && operation == Operation.GET) {
                List<Object> locations = response.getResponseHeader("Location");
                if (locations != null) {
                    // follow the redirect url
                    String newLocation = (String) locations.get(0);
                    // Example: with max-redirect set to 2, the first and second redirects recurse
                    // with counts 1 and 2; a third raises the count to 3 and throws.
                    redirectCount++;
                    if (redirectCount > (Long) GlobalContext.zget(CONFIG_MAX_REDIRECT)) {
                        throw new FlowException("Maximum redirect exception: please check the URL or modify the \"/config/assemble/flow/http/max-redirect\" in the zero.config");
                    } else {
                        return invoke(operation, newLocation, headers, body, redirectCount);
                    }
                }
            }
            // Any client or server error status becomes a FlowConnectionException carrying the URL
            // and the code, so callers of invoke do not get back a Response with such a status.
            if (statusCode >= 400 && statusCode <= 599) {
                throw new FlowConnectionException(url, statusCode);
            }
        }
        return response;
    }

    /**
     * Consumes the stream and closes it in finally. XML types are parsed into the document's root
     * element, JSON types are decoded, and anything else is read as a string in the header's
     * charset, if one is given. A failure to close is only logged.
     */
    public static InvocationResult buildResponse(String contentType, InputStream inputStream) throws Exception {
        try {
            Object resultData = null;
            MIME mime = new MIME(contentType);
            if (mime.isXML()) {
                DocumentBuilder builder = DOMUtils.instance.getDocumentBuilder();
                resultData = builder.parse(inputStream).getDocumentElement();
            } else if (mime.isJSON()) {
                resultData = Json.decode(inputStream);
            } else {
                String charset = mime.getCharset();
                resultData = DataUtilities.convertToString(inputStream, charset);
            }
            // The original header value, charset included, is kept as the result's content type.
            return new InvocationResult(resultData, contentType);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "internal error", e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Only the first Content-Type header value is used; with no such header, the raw response body
     * is returned unparsed with a null content type.
     */
    public static InvocationResult buildResponse(Response response) throws Exception {
        List<Object> contentType = response.getResponseHeader(CONTENT_TYPE);
        if (contentType != null && contentType.size() > 0) {
            InputStream inputStream = null;

            inputStream = response.getResponseBodyInputStream();

            return buildResponse(((String) contentType.get(0)), inputStream);
        }
        return new InvocationResult(response.getResponseBody(), null);
    }

    /**
     * Builds a query string and UTF-8 encodes each key and value. A List or array value repeats
     * its key, e.g. {a=[1,2], b=x} gives a=1&a=2&b=x, in the map's iteration order.
     */
    public static String encodeURLParameters(Map params) throws UnsupportedEncodingException {
        String enc = "UTF-8";
        StringBuilder strBuf = new StringBuilder();
        Object[] keys = params.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            Object value = params.get(keys[i]);
            if (value instanceof List) {
                value = ((List)value).toArray();
            }
            if (value.getClass().isArray()) {
                int arrayLength = Array.getLength(value);
                for (int j = 0; j < arrayLength; j++) {
                    // The separator goes before every pair except the very first, which is why
                    // both the key index and the element index are checked.
                    if (i > 0 || j > 0) {
                        strBuf.append("&");
                    }
                    strBuf.append(URLEncoder.encode(keys[i] + "", enc) + "=" + URLEncoder.encode(Array.get(value, j) + "", enc));
                }
            } else {
                if (i > 0) {
                    strBuf.append("&");
                }
                strBuf.append(URLEncoder.encode(keys[i] + "", enc) + "=" + URLEncoder.encode(value + "", enc));
            }
        }
        return strBuf.toString();
    }

    /**
     * Turns the incoming request into a flow value. XML bodies become a DOM Document and JSON
     * bodies are decoded; anything else is gathered from the request parameters into a map from
     * each name to its values.
     */
    public static InvocationResult extractParamFromRequest() throws Exception {
        String contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type");
        if (contentType == null){
            // if the Content-Type is not specified, then just regard that it is the x-www-form-url-encoded
            contentType = APPLICATION_X_WWW_FORM_URLENCODED;
        }

        Object value = null;
        MIME mime = new MIME(contentType);
        if (mime.isXML()) {
            // retrieve the http input stream
            InputStream is = (InputStream)GlobalContext.zget("/request/input");
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities or DTDs from the request body
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = dbf.newDocumentBuilder();
                value = docBuilder.parse(is);
            } finally {
                // The request input stream is closed whether or not parsing succeeds.
                is.close();
            }
        } else if (mime.isJSON()) {
            InputStream is = (InputStream)GlobalContext.zget("/request/input");
            try {
                value = Json.decode(is);
            } finally {
                is.close();
            }
        } else {
            // Each parameter name is queried with the #* suffix, and the FirstElementList returned
            // is stored under that name.
            List<String> params = (List<String>) GlobalContext.zlist("/request/params", false);
            Map<String, FirstElementList<String>> paramMap = new HashMap();
            for (String param : params) {
                FirstElementList<String> v =  (FirstElementList<String>)GlobalContext.zget("/request/params/" + param + "#*");
                paramMap.put(param, v);
            }
            value = paramMap;
        }
        return new InvocationResult(value, contentType);
    }

    /**
     * Produces {target, body} for an outgoing request from the Content-Type already in headers,
     * which must be present. String content is sent as it is; other content is JSON-encoded,
     * form-encoded from a Map or serialized as an XML Node, according to that type.
     */
    public static Object[] generateBody(String target, Map<String, List<Object>> headers, Object content) throws Exception {
        String requestBody = null;
        String encodedParams = null;
        String requestContentType = (String)headers.get("Content-Type").get(0);
        MIME requestMIMEType = new MIME(requestContentType);
        if (content instanceof String) {
            requestBody = (String)content;
        } else if (requestMIMEType.isJSON()) {
            requestBody = Json.encode(content);
        } else if (requestMIMEType.isFormDataSet()) {
            Map<String, Object> params;
            if (content instanceof Map) {
                params = (Map<String, Object>) content;
            } else {
                // Non-Map content with a form content type is encoded as an empty parameter map,
                // which gives an empty body string.
                params = new HashMap();
            }
            encodedParams = RESTUtils.encodeURLParameters(params);
        } else if (requestMIMEType.isXML()) {
            // Serialize the request parameter
            StringWriter sw = new StringWriter();
            XMLSerializer.serialize(sw, (Node) content);
            sw.flush();
            requestBody = sw.toString();
        } else {
            throw new IllegalArgumentException("Unsupported data type: " + content.getClass().getCanonicalName()
                    + " of value: " + content);
        }
        // Only the form branch sets encodedParams, so this copies its string into the body; the
        // other branches have already set requestBody.
        if (requestContentType != null && requestBody == null) {
            if (encodedParams != null) {
                requestBody = encodedParams + "";
            }
        }
        return new Object[]{target, requestBody};
    }

    /**
     * Calls a service declared by name. With a format, the response body goes through that
     * format's XSLT stylesheet and is parsed using the transform's type. Otherwise the metadata's
     * declared type is used, and without one the response's own Content-Type.
     */
    public static InvocationResult invokeService(String serviceName, Map<String, Object> inputs, String format) throws Exception {
        Metadata metadata = MetadataHelper.resolveService(serviceName);
        String contentType = metadata.getUrl().getType();
        Response resp = RESTUtils.invokeService(serviceName, metadata, inputs, null);
        InvocationResult result = null;
        if (format != null) {
            Transform transform = metadata.getTransform(format);
            if (transform == null) {
                throw new RuntimeException(
                        "Could not find the defined format \"" + format + "\" for \"" + serviceName + "\" under app/assemble/services");
            }
            String mime = transform.getType();
            Source source = new StreamSource(resp.getResponseBodyInputStream());
            String stylesheetURL = URIUtils.generateAbsolutePath(transform.getStylesheet());
            Transformer transformer = XSLTUtils.createTransformer(stylesheetURL);
            // The transform output is buffered in memory and read back as a stream, so
            // buildResponse can parse it like a normal response body.
            ByteArrayOutputStreamExt baos = new ByteArrayOutputStreamExt();
            transformer.transform(source, new StreamResult(baos));
            result = RESTUtils.buildResponse(mime, baos.createInputStream());
        } else if (contentType != null) {
            result = RESTUtils.buildResponse(contentType, resp.getResponseBodyInputStream());
        } else {
            result = RESTUtils.buildResponse(resp);
        }
        return result;
    }

    /**
     * Fills the service's URI template from params, and for POST moves every parameter that the
     * template does not name into a form-encoded body. Example: if the template uses only id and
     * params are {id=7, name=a b}, the body is name=a+b, sent with Content-Type
     * application/x-www-form-urlencoded.
     */
    public static Response invokeService(String serviceName, Metadata metadata, Map<String, Object> params,
            Object input) throws Exception {
        String uriTemplate = metadata.getUrl().getUrl();
        // The method must be the name of an Operation constant, such as POST, because
        // Operation.valueOf converts it before the call is made.
        String httpMethod = metadata.getUrl().getHttpMethod();

        // Step 1: Generate URL
        if (uriTemplate == null) {
            throw new RuntimeException("There is no URI template for " + "\"" + serviceName + //$NON-NLS-1$ //$NON-NLS-2$
                    "\" for HTTP method " + "\"" + httpMethod + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        URITemplate template = new URITemplate(uriTemplate);
        AttributeUtils.checkParams(metadata, params);
        String realURL = template.instantiate(params);
        logger.log(Level.INFO, "INVOKE_REST_SERVICE", new Object[] { httpMethod, realURL }); //$NON-NLS-1$

        // Step 2: Generate Body
        Map<String, List<Object>> headers = null;
        Object body = null;
        if (httpMethod.equals("POST")) { //$NON-NLS-1$
            Set<String> paraSet = new HashSet<String>();
            paraSet.addAll(template.getRequiredParameters());
            paraSet.addAll(template.getOptionalParameters());

            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String name = entry.getKey();
                if (!paraSet.contains(name)) { // append the non-URL parameter
                                               // into
                                               // request body of POST, it
                                               // includes
                                               // system parameters and normal
                                               // parameters.
                    Object value = entry.getValue();
                    try {
                        if (buf.length() > 0) {
                            buf.append('&');
                        }
                        buf.append(URLEncoder.encode(name, "UTF-8")); //$NON-NLS-1$
                        // A null value is sent as a bare name without '='.
                        if (value != null) {
                            buf.append('=');
                            buf.append(URLEncoder.encode(value.toString(), "UTF-8")); //$NON-NLS-1$
                        }
                    } catch (UnsupportedEncodingException ue) {
                        // Every JVM supports UTF-8, so this catch only satisfies the checked
                        // exception.
                        logger.log(Level.WARNING, "Internal error", ue); //$NON-NLS-1$
                    }
                }
            }
            // Headers stay null when no body parameters remain, so a POST carrying only URL
            // parameters is sent with neither a body nor a Content-Type.
            if (buf.length() > 0) {
                body = buf.toString();
                headers = new HashMap<String, List<Object>>();
                List<Object> header = new ArrayList<Object>();
                header.add(APPLICATION_X_WWW_FORM_URLENCODED);
                headers.put(CONTENT_TYPE, header);
            }
        }

        // Step 3: Perform the invocation to the real server
        return invoke(Operation.valueOf(httpMethod), realURL, headers, body);
    }

}
