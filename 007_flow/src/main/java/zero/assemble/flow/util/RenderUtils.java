/*
 * Passes flow results to the view engine and keeps per-request rendering state in GlobalContext.
 * render publishes a result's value and content type under view-specific paths and then runs the
 * view. renderToObject runs the same rendering into an in-memory buffer by swapping out the
 * request output stream, the writer and the response content type for the duration. A rendered
 * flag and a pending redirect URL let redirectRequestIfNecessary set a redirect status and
 * Location only when nothing was rendered.
 */
package zero.assemble.flow.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

public class RenderUtils {
    private final static String CLASS_NAME = RenderUtils.class.getCanonicalName();

    private final static Logger logger = Logger.getLogger(CLASS_NAME, RenderUtils.class.getPackage()
            .getName() + ".messages"); //$NON-NLS-1$

    public final static String FLOW_OUTPUT_URI = "/request/flow/output";

    public final static String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";

    /**
     * A null view defaults to FLOW, whose data path is FLOW_OUTPUT_URI. A null result still
     * renders the view but sets neither a content type nor a value.
     */
    public static void render(InvocationResult result, String view, String outputUri) {
        if (view == null) {
            view = "FLOW";
        }
        if (result != null) {
            String contentType = result.getContentType();
            // Form-encoded results are reported to the client as text/plain.
            if (contentType != null
                    && contentType
                            .equals("application/x-www-form-urlencoded")) {
                contentType = "text/plain";
            }
            GlobalContext.zput(RenderUtils.RESPONSE_CONTENTTYPE, contentType);
            if (outputUri == null) {
                outputUri = getResultUri(view);
            }
            GlobalContext.zput(outputUri, result.getValue());
        }
        GlobalContext.zput("/request/view", view);
        ViewEngine.render();
    }

    /**
     * Example: with a result type of "text/xml; charset=ISO-8859-1", the view output is encoded in
     * ISO-8859-1 and returned as a byte array, along with the content type the view set. With no
     * view the result is returned unchanged; with neither a result nor a view, both the value and
     * the type are null.
     */
    public static InvocationResult renderToObject(InvocationResult result, String view, String outputUri)
            throws IOException {
        Object object = null;
        String contentTypeOfView = null;
        if (view != null) {
            String encoding = "UTF-8";
            if (result != null && result.getContentType() != null) {
                encoding = MIMEUtilities.getCharacterEncoding(result.getContentType(), "UTF-8");
            }
            OutputStream outputStream = (OutputStream)GlobalContext.zget("/request/outputStream");
            Writer writer = (Writer)GlobalContext.zget("/request/writer");
            Object contentType = GlobalContext.zget(RenderUtils.RESPONSE_CONTENTTYPE);
            // The originals saved above are restored in finally, so a failing view does not leave
            // later rendering writing into the buffer.
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, encoding));
                GlobalContext.zput("/request/outputStream", baos);
                GlobalContext.zput("/request/writer", pw);
                RenderUtils.render(result, view, outputUri);
                // The writer must be flushed before the buffer is read, because PrintWriter and
                // OutputStreamWriter hold characters until flushed.
                pw.flush();
                object = baos.toByteArray();
                if (GlobalContext.zcontains(RenderUtils.RESPONSE_CONTENTTYPE)) {
                    contentTypeOfView = (String) GlobalContext.zget(RenderUtils.RESPONSE_CONTENTTYPE + "#0");
                }
            } finally {
                GlobalContext.zput("/request/outputStream", outputStream);
                GlobalContext.zput("/request/writer", writer);
                GlobalContext.zput(RenderUtils.RESPONSE_CONTENTTYPE, contentType);
            }
        } else if (result != null){
            return result;
        }
        return new InvocationResult(object, contentTypeOfView);
    }

    /**
     * Maps a view name to the context path that view reads its data from. Names other than JSON
     * and XML, FLOW included, use FLOW_OUTPUT_URI, and view must not be null.
     */
    public static String getResultUri(String view) {
        String resultUri;
        if (view.equals("JSON")) {
            resultUri = "/request/json/output";
        } else if (view.equals("XML")) {
            resultUri = "/request/xml/output";
        } else {
            // by default
            resultUri = RenderUtils.FLOW_OUTPUT_URI;
        }
        return resultUri;
    }

    /**
     * Formats a map with one entry per line after a leading blank line and joins array elements
     * with commas, e.g. an int array {1,2} under key a prints "a: 1, 2".
     */
    public static String toString(Map map) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        Object[] keys = map.keySet().toArray();
        pw.println();
        for (int i = 0; i < keys.length; i++) {
            Object value = map.get(keys[i]);
            if (value == null) {
                pw.println(keys[i] + ": null");
            } else {
                StringBuilder strBuf = new StringBuilder();
                if (value.getClass().isArray()) {
                    int arrayLength = Array.getLength(value);
                    for (int j = 0; j < arrayLength; j++) {
                        if (j > 0) {
                            strBuf.append(", ");
                        }
                        strBuf.append(Array.get(value, j));
                    }
                } else {
                    strBuf.append(value);
                }
                pw.println(keys[i] + ": " + strBuf);
            }
        }
        pw.flush();
        return sw.toString();
    }

    private static String RENDERED_FLAG_URI = "/request/assemble/rendered";

    /**
     * The flag's presence, not its value, marks the request as rendered; nothing in this class
     * clears it.
     */
    public static void setRequestRendered() {
        GlobalContext.zput(RENDERED_FLAG_URI, "true");
    }

    public static boolean isRequestRendered() {
        return GlobalContext.zcontains(RENDERED_FLAG_URI);
    }

    private static String REDIRECT_URL = "/request/assemble/redirectURL";

    public static void setRedirectURL(String redirectURL) {
        GlobalContext.zput(REDIRECT_URL, redirectURL);
    }

    /**
     * Uses 302 for GET and 303 for other methods, so a client follows a redirect after a POST with
     * a GET; the Location is made absolute. Nothing happens if no URL was set or the request has
     * already been rendered.
     */
    public static void redirectRequestIfNecessary() {
        String redirectURL = (String)GlobalContext.zget(REDIRECT_URL);
        if (redirectURL != null && !isRequestRendered()) {
            String httpMethod = (String)GlobalContext.zget("/request/method");
            int status = "GET".equals(httpMethod) ? 302
                              : 303;
            GlobalContext.zput("/request/status", status);
            GlobalContext.zput("/request/headers/out/Location",
                    URIUtils.generateAbsolutePath(redirectURL));
        }
    }
}
