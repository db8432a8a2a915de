/*
 * Runs one HTTP exchange for the connection framework, reading its request from GlobalContext
 * under /connection and writing its response there too. connect builds the sender from the request
 * target, operation, headers and body. respond then copies the status, headers and body stream
 * into /connection/response, and discard releases the sender. The sender field carries state
 * between these calls, so respond only works after a connect that built one, and after discard it
 * does nothing until connect runs again. Any exception is logged and stored as
 * /connection/response/body in place of a response.
 */
package zero.core.connection.transports.impl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.transports.impl.http.HttpTransportSender;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The http: and https: transport, over HttpTransportSender. As with the other transports,
 * failures are not thrown but stored as the response body.
 */
public class HttpChannelTransport implements Transport {

    private static final String CLASS_NAME = HttpChannelTransport.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
                    + ".messages");

    /**
     * Set by connect, read by respond and cleared by discard; null means no request is open.
     */
    private HttpTransportSender sender;

    /**
     * Sends the request line, the /connection/request/headers and the body; with the OUTPUTSTREAM
     * marker as body, the stream to write it to is put at /connection/request/outputStream.
     */
    @TransportProperties(supportsRequestOutputStream=true)
    public void connect() {
        Object target = GlobalContext.zget("/connection/request/target", null);
        try {
            sender = new HttpTransportSender(String.valueOf(target));
            sender.setRequestMethod(Connection.toOperation(GlobalContext.zget("/connection/request/operation", null)));
            Map<String, List<Object>> headers = CollectionUtilities.getHeadersFromContext("/connection/request/headers");
            for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
                for (Object value : header.getValue()) {
                    // Null header values are skipped, and a header listed with several values is
                    // added once per value.
                    if (value != null) {
                        sender.addRequestHeader(header.getKey(), value.toString());
                    }
                }
            }
            Object body = GlobalContext.zget("/connection/request/body", null);
            // The caller writes the body itself through the stream published below, so the stream
            // is not closed here.
            if (ConnectionContextConstants.OUTPUTSTREAM.equals(body)) {
                sender.prepareForBody();
                GlobalContext.zput("/connection/request/outputStream", sender.getRequestOutputStream());
            } else if (body == null) {
                sender.sendRequestWithEmptyBody();
            } else {
                sender.prepareForBody();
                OutputStream os = sender.getRequestOutputStream();
                // The character encoding for text bodies comes from the request headers through
                // MIMEUtilities, with null as the fallback.
                DataUtilities.writeToOutputStream(os, body, MIMEUtilities.getCharacterEncoding(headers, null));
                // Closed here because this branch writes the whole body; in the OUTPUTSTREAM
                // branch closing is left to the caller.
                os.close();
            }
        } catch (Exception e) {
            LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "connect", "HTTP request to " + target + " failed: " + e, e);
            // When the sender could not even be built, the cause is wrapped in a
            // ConnectionException naming the target, unless it already is one; later failures are
            // stored as they are.
            setException(sender == null && !(e instanceof ConnectionException) ? new ConnectionException("Unable to connect to " + target + ": " + e, e) : e);
        }
    }

    /** Puts the status, headers and body stream of the response under /connection/response. */
    public void respond() {
        if (sender == null) {
            return; // connect failed and stored why
        }
        try {
            GlobalContext.zput("/connection/response/status", sender.getResponseCode());
            for (String name : sender.getResponseHeaderNames()) {
                // Each header gets its own ArrayList of values, keyed by name under
                // /connection/response/headers.
                GlobalContext.zput("/connection/response/headers/" + name, new ArrayList<Object>(sender.getResponseHeaderValues(name)));
            }
            GlobalContext.zput("/connection/response/body", sender.getResponseInputStream());
        } catch (Exception e) {
            LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "respond", "HTTP response from "
                    + GlobalContext.zget("/connection/request/target", null) + " failed: " + e, e);
            setException(e);
        }
    }

    public void discard() {
        if (sender != null) {
            sender.discard();
            sender = null;
        }
    }

    private void setException(Exception e) {
        GlobalContext.zput("/connection/response/body", e);
    }
}
