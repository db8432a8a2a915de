/*
 * Drives one request-response exchange through a DestinationEngine, passing data by writing and
 * reading keys under "/connection/request" and "/connection/response" in GlobalContext. Each
 * public call pushes this engine's own context before touching GlobalContext and pops it in a
 * finally block. The stream and reader wrappers do the same for each of their operations. The
 * destination is run once per state: in INIT by connect, in REQUEST_PUSHED by
 * pushRequestAndPrepareForResponse, and in RESPONSE_REQUESTED by waitForResponse, which all
 * response getters share. processNewTarget is separate and static: it turns a relative target into
 * an absolute URL built from the current request.
 */
package zero.core.connection.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;

public class ConnectionEngine
{
    private static final String CLASS_NAME = ConnectionEngine.class.getCanonicalName();

    /**
     * Messages are resolved against the bundle named after the Connection package plus
     * ".messages", so message keys such as CWPZC1117 logged below are looked up there.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    /**
     * The state only moves forward: INIT to REQUEST_PUSHED in pushRequestAndPrepareForResponse,
     * then to RESPONSE_REQUESTED on the first response read; nothing here sets it back.
     */
    public enum State {
            /** State: Must call getRequestOutputStream or pushRequestAndPrepareForResponse */
            INIT,
            /** State: May call getResponseStatus, getResponseHeaders, getResponse,
                getResponseAsBytes, getResponseAsString, getResponseReader or getResponseInputStream */
            REQUEST_PUSHED,
            /** State: Have requested a response from the destination */
            RESPONSE_REQUESTED
    }

    /**
     * Each new value is assigned before the matching runDestination call, so the destination is
     * always run after the state has changed.
     */
    private State engineState = State.INIT;

    private String configuredProtocolName;
    private Map<String, Object> protocolConfiguration;
    private String resource;
    private Connection.Operation operation;
    private Map<String, List<Object>> requestHeaders;
    /**
     * Cached wrapper, so repeated getRequestOutputStream calls return the same stream and only the
     * first one connects.
     */
    private OutputStream requestOutputStream;
    /**
     * Holds either a caller-supplied body or the OUTPUTSTREAM marker. It is copied into
     * "/connection/request/body" only when connect first runs.
     */
    private Object requestBody;
    /**
     * Guards connect, so the request data is published and the INIT run happens at most once.
     */
    private boolean haveConnected;
    /**
     * Guards waitForResponse, so the RESPONSE_REQUESTED run and the header and charset derivation
     * happen once.
     */
    private boolean haveWaitedForResponse;
    /**
     * Filled by waitForResponse and then returned as the same map instance on every
     * getResponseHeaders call.
     */
    private Map<String, List<Object>> responseHeaders;
    /**
     * Charset derived once from the response headers and used whenever a caller passes a null
     * override.
     */
    private String responseCharset;
    /**
     * One context per engine; every pushContext and popContext call, including those from the
     * wrappers, uses this instance.
     */
    private ConnectionContextZoneHandler.ConnectionContext context;

    /**
     * Assigned only in connect. Response methods therefore rely on connect having run, through
     * either pushRequestAndPrepareForResponse or getRequestOutputStream.
     */
    private DestinationEngine destinationEngine;

    /**
     * Only stores the arguments and creates the context; nothing is written to GlobalContext and
     * no destination runs until connect.
     */
    public ConnectionEngine(String resource, Connection.Operation operation,
                            Map<String, List<Object>> requestHeaders,
                            String protocolName,  Map<String, Object> protocolConfig) throws ConnectionException {
        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine",
                          "ENTRY this:{0} resource:{1} operation:{2} requestHeaders:{3} " +
                                  "protocolName:{4} protocolConfig:{5}",
                          new Object[]{this, resource, operation, requestHeaders, protocolName, protocolConfig});

        this.resource = resource;
        this.operation = operation;
        this.requestHeaders = requestHeaders;
        this.configuredProtocolName = protocolName;
        this.protocolConfiguration = protocolConfig;

        context = ConnectionContextZoneHandler.createContext(this);

        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine",
                          "EXIT this:{0} context:{1}", new Object[]{this, context});
    }

    @Override
    public String toString() {
        // Used as the {0} argument in every log message, so log entries show the resource and the
        // current state.
        return super.toString() + "{" + resource + "," + engineState + "}";
    }

    public State getState() {
        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine",
                          "this:{0} engineState:{1}", new Object[]{this, engineState});

        return engineState;
    }

    public OutputStream getRequestOutputStream() throws ConnectionException, IOException {
        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream",
                          "ENTRY this:{0}", this);

        // Only the first call connects and validates; later calls return the cached wrapper
        // directly.
        if (requestOutputStream == null) {
            pushContext();
            try {
                // Must be set before connect, because connect copies requestBody into the context
                // when it first runs.
                requestBody = ConnectionContextConstants.OUTPUTSTREAM;
                connect();

                // The INIT run started by connect is expected to leave the raw request stream
                // under this key.
                Object outputStreamObj = GlobalContext.zget("/connection/request/outputStream", null);
                // Any value that is not an OutputStream is logged at SEVERE with the key it came
                // from, then rejected with ConnectionException.
                if (outputStreamObj == null || !(outputStreamObj instanceof OutputStream)) {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getRequestOutputStream",
                                  "CWPZC1117", new Object[]{outputStreamObj, "/connection/request/outputStream"});
                    throw new ConnectionException("Request OutputStream not valid: " + outputStreamObj);
                }
                // Wrapped so that each write, flush and close made by the caller runs with this
                // engine's context pushed.
                requestOutputStream = new ConnectionRequestOutputStream(this, (OutputStream)outputStreamObj);
            } finally {
                // Popped even when connect or the stream check throws, so the context push is
                // always balanced.
                popContext();
            }
        }

        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream",
                          "EXIT this:{0} requestOutputStream:{1}", new Object[]{this, requestOutputStream});

        return requestOutputStream;
    }

    public void setRequestBody(Object requestBody) throws ConnectionException {
        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setRequestBody",
                          "this:{0} requestBody:{1}", new Object[]{this, requestBody});

        this.requestBody = requestBody;
    }

    /**
     * Ends the request phase. It makes sure the INIT run has happened, finishes any streamed body,
     * then runs the destination in REQUEST_PUSHED.
     */
    public void pushRequestAndPrepareForResponse() throws IOException, ConnectionException {
        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushRequestAndPrepareForResponse",
                          "ENTRY this:{0}", new Object[]{this});

        pushContext();
        try {
            // If the body was given through setRequestBody and no stream was requested, connect
            // publishes it and performs the INIT run here.
            if (!haveConnected) {
                connect();
            } else {
                // When the body was streamed, the wrapper is flushed and closed before the
                // REQUEST_PUSHED run. An IOException from this is logged at FINE and not rethrown.
                if(requestOutputStream!=null) {
                   try {
                      requestOutputStream.flush();
                      requestOutputStream.close();
                   } catch (IOException e) {
                      LogHelper.log(_logger, Level.FINE, CLASS_NAME, "pushRequestAndPrepareForResponse",
                                          "this:{0} exception:{1}", new Object[]{this, e.toString()}, e);
                   }
                }
            }

            // Change the engine state
            engineState = State.REQUEST_PUSHED;

            // Second destination run. For an engine that was not yet connected, it comes straight
            // after the INIT run made by connect above.
            destinationEngine.runDestination();
        } finally {
            popContext();
        }

        if(_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushRequestAndPrepareForResponse",
                          "EXIT this:{0}", new Object[]{this});

    }

    /**
     * Publishes target, operation, headers, body and optional protocol settings into the pushed
     * context, then creates the DestinationEngine and runs it in INIT.
     */
    private void connect() throws ConnectionException, IOException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
                    "ENTRY this:{0} haveConnected:{1}", new Object[]{this, haveConnected});

        if (!haveConnected) {
            // Set before anything is published, so even if a later step throws, connect never
            // publishes or runs the destination again.
            haveConnected = true;

            // Populate the request context before running the destination
            GlobalContext.zput("/connection/request/body", requestBody);
            CollectionUtilities.mergeIntoContext("/connection/request/headers", requestHeaders, true);
            GlobalContext.zput("/connection/request/target", resource);
            // The operation is stored as its toString value, not as the enum constant.
            GlobalContext.zput("/connection/request/operation", operation.toString());

            // Protocol settings are published only when a protocol name is configured; a protocol
            // configuration with a null name is ignored.
            if (configuredProtocolName != null) {
                GlobalContext.zput("/connection/request/protocol/_name", configuredProtocolName);
                if (protocolConfiguration != null) {
                    CollectionUtilities.mergeIntoContext(
                            "/connection/request/protocol", protocolConfiguration, true);
                }
            }

            // The destination is built here, with this engine, so its first run happens while the
            // state is still INIT.
            destinationEngine = new DestinationEngine(this);
            destinationEngine.runDestination();
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect",
                    "EXIT this:{0} haveConnected:{1}", new Object[]{this, haveConnected});

    }

    /**
     * Shared by all response getters; each of them pushes the context before calling it, so the
     * response keys are read from this engine's context.
     */
    private void waitForResponse() throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse",
                    "ENTRY this:{0} haveWaitedForResponse:{1}", new Object[]{this, haveWaitedForResponse});

        if (!haveWaitedForResponse) {
            // Set before running, so a second getter call, or a call after a failed run, does not
            // run the destination again.
            haveWaitedForResponse = true;
            // Change the engine state
            engineState = State.RESPONSE_REQUESTED;

            // Third run, now in RESPONSE_REQUESTED. Headers and the default charset are read from
            // the context only after it returns.
            destinationEngine.runDestination();

            responseHeaders = CollectionUtilities.getHeadersFromContext("/connection/response/headers");
            // Drops any entry stored under a null key, so callers only see named headers.
            responseHeaders.remove(null);

            // The default charset is passed on as a String, or as null when it is absent.
            // MIMEUtilities combines it with the headers, and the result is cached for the body
            // getters.
            Object defaultCharset = GlobalContext.zget("/connection/response/defaultCharset", null);
            responseCharset = MIMEUtilities.getCharacterEncoding(
                        responseHeaders, defaultCharset == null ? null : defaultCharset.toString());
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse",
                    "EXIT this:{0} haveWaitedForResponse:{1}", new Object[]{this, haveWaitedForResponse});
    }

    public String getResponseStatus() throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseStatus", "ENTRY this:{0}", this);

        pushContext();
        try {
            waitForResponse();
            Object responseStatus = GlobalContext.zget("/connection/response/status", null);

            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseStatus",
                              "EXIT this:{0} responseStatus:{1}", new Object[]{this, responseStatus});

            // A missing status gives null; any other value is returned through toString.
            return responseStatus == null ? null : responseStatus.toString();
        } finally {
            popContext();
        }
    }

    public Map<String, List<Object>> getResponseHeaders() throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaders", "ENTRY this:{0}", this);

        pushContext();
        try {
            waitForResponse();
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaders",
                              "EXIT this:{0} responseHeaders:{1}", new Object[]{this, responseHeaders});

            return responseHeaders;
        } finally {
            popContext();
        }
    }

    /**
     * Returns the whole body without applying valuePath. The context is popped before wrapping
     * because wrapping reads nothing from the context; wrapped streams push it again on each read.
     */
    public Object getResponse() throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponse", "ENTRY this:{0}", this);

        Object responseBody, result;

        pushContext();
        try {
            waitForResponse();
            responseBody = GlobalContext.zget("/connection/response/body", null);
        } finally {
            popContext();
        }

        // Bodies that are neither InputStream nor Reader, for example a String, are returned
        // unchanged.
        if (responseBody instanceof InputStream) {
            result = wrapBodyInputStreamIfNecessary((InputStream)responseBody);
        } else {
            if (responseBody instanceof Reader) {
                result = wrapBodyReaderIfNecessary((Reader)responseBody);
            } else {
                result = responseBody;
            }
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponse", "EXIT this:{0}", new Object[]{this, result});

        return result;
    }

    public byte[] getResponseAsBytes(String overrideCharset) throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsBytes",
                          "ENTRY this:{0} overrideCharset:{1}", new Object[]{this, overrideCharset});

        pushContext();
        try {
            waitForResponse();

            // A non-null override wins. For example, "ISO-8859-1" is used for decoding even if the
            // headers gave UTF-8. With null, responseCharset from waitForResponse is used.
            String charset = overrideCharset == null ? responseCharset : overrideCharset;
            // Converts the body chosen by getResponseBodyUsingValuePath, not the whole body, so a
            // configured valuePath narrows what is returned.
            byte[] result = DataUtilities.convertToBytes(getResponseBodyUsingValuePath(), charset);

            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsBytes",
                              "EXIT this:{0} result:{1}", new Object[]{this, result});

            return result;
        } finally {
            popContext();
        }
    }

    public String getResponseAsString(String overrideCharset) throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsString",
                          "ENTRY this:{0} overrideCharset:{1}", new Object[]{this, overrideCharset});

        pushContext();
        try {
            waitForResponse();

            String charset = overrideCharset == null ? responseCharset : overrideCharset;
            // Uses the same charset choice as getResponseAsBytes, but decodes the chosen body to a
            // String.
            String result = DataUtilities.convertToString(getResponseBodyUsingValuePath(), charset);

            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsString",
                              "EXIT this:{0} result:{1}", new Object[]{this, result});

            return result;
        } finally {
            popContext();
        }
    }

    public Reader getResponseReader(String overrideCharset) throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseReader",
                          "ENTRY this:{0} overrideCharset:{1}", new Object[]{this, overrideCharset});

        pushContext();
        try {
            waitForResponse();

            String charset = overrideCharset == null ? responseCharset : overrideCharset;
            // The converted reader is wrapped unless it is a StringReader, so reads from a live
            // source run with this context pushed.
            Reader result = wrapBodyReaderIfNecessary(DataUtilities.convertToReader(getResponseBodyUsingValuePath(), charset));

            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseReader",
                              "EXIT this:{0} result:{1}", new Object[]{this, result});

            return result;
        } finally {
            popContext();
        }
    }

    public InputStream getResponseInputStream(String overrideCharset) throws IOException, ConnectionException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream",
                          "ENTRY this:{0} overrideCharset:{1}", new Object[]{this, overrideCharset});

        pushContext();
        try {
            waitForResponse();

            String charset = overrideCharset == null ? responseCharset : overrideCharset;
            // The converted stream is wrapped unless it is a ByteArrayInputStream, the same rule
            // that getResponse applies.
            InputStream result = wrapBodyInputStreamIfNecessary(DataUtilities.convertToInputStream(getResponseBodyUsingValuePath(), charset));

            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream",
                              "EXIT this:{0} result:{1}", new Object[]{this, result});

            return result;
        } finally {
            popContext();
        }
    }

    /**
     * Selects part of the body when "/connection/response/valuePath" is set. For example,
     * valuePath "items" reads the key "/connection/response/body#items"; with no valuePath the
     * whole body is read.
     */
    private Object getResponseBodyUsingValuePath() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseBodyUsingValuePath",
                          "ENTRY this:{0}", new Object[]{this});

        Object valuePath = GlobalContext.zget("/connection/response/valuePath", null);
        Object result;
        if (valuePath == null) {
            result = GlobalContext.zget("/connection/response/body", null);
        } else {
            result = GlobalContext.zget("/connection/response/body#" + valuePath, null);
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseBodyUsingValuePath",
                          "EXIT this:{0} result:{1}", new Object[]{this, result});

        return result;
    }

    /**
     * null stays null, and a ByteArrayInputStream is returned as is because it reads from memory.
     * Any other stream is wrapped so that each read pushes this engine's context.
     */
    private InputStream wrapBodyInputStreamIfNecessary(InputStream body) {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyInputStreamIfNecessary",
                          "ENTRY this:{0} body:{1}", new Object[]{this, body});

        InputStream result;

        if (body == null) {
            result = null;
        } else if (body instanceof ByteArrayInputStream) {
            result = body;
        } else {
            result = new ConnectionResponseInputStream(this, body);
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyInputStreamIfNecessary",
                          "EXIT this:{0} result:{1}", new Object[]{this, result});

        return result;
    }

    /**
     * Same rule as for input streams: null stays null, a StringReader is returned as is, and other
     * readers are wrapped.
     */
    private Reader wrapBodyReaderIfNecessary(Reader body) {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyReaderIfNecessary",
                          "ENTRY this:{0} body:{1}", new Object[]{this, body});

        Reader result;

        if (body == null) {
            result = null;
        } else if (body instanceof StringReader) {
            result = body;
        } else {
            result = new ConnectionResponseReader(this, body);
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyReaderIfNecessary",
                          "EXIT this:{0} result:{1}", new Object[]{this, result});

        return result;
    }

    /**
     * Protected so the stream and reader wrappers can call it. Every caller here pairs it with
     * popContext in a finally block.
     */
    protected void pushContext() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushContext", "this:{0}", new Object[]{this});

        ConnectionContextZoneHandler.pushContext(context);
    }

    protected void popContext() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "popContext", "this:{0}", new Object[]{this});

        ConnectionContextZoneHandler.popContext(context);
    }

    /**
     * The handler is only stored on this engine's context; nothing here calls its discard method.
     */
    protected void addDiscardHandler(ConnectionZoneDiscardHandler handler) {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addDiscardHandler",
                    "this:{0} handler:{1}", new Object[]{this, handler});

        context.addDiscardHandler(handler);
    }

    protected void removeDiscardHandler(ConnectionZoneDiscardHandler handler) {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "removeDiscardHandler",
                    "this:{0} handler:{1}", new Object[]{this, handler});

        context.removeDiscardHandler(handler);
    }

    /**
     * Hands the map to this engine's context; nothing else on the engine keeps it.
     */
    protected void setHandlerConfigurationMap(Map<String, Object> handlerConfiguration) {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setHandlerConfigurationMap",
                    "this:{0} handlerConfiguration:{1}", new Object[]{this, handlerConfiguration});

        context.setConfiguration(handlerConfiguration);
    }

   /**
    * Static and independent of any engine: it reads the current request's scheme, path, server
    * name, port and context root from GlobalContext.
    */
   public static String processNewTarget(String newTarget) {
      if (_logger.isLoggable(Level.FINER))
         LogHelper.log(_logger, Level.FINER, CLASS_NAME,
               "processNewTarget", "newTarget:{0}", newTarget);

      String result = newTarget;
      String scheme = (String) GlobalContext.zget("/request/scheme", null);
      // A missing scheme, or one not starting with "http", returns the target unchanged; "https"
      // also matches the prefix.
      if (scheme != null && scheme.startsWith("http")) {
         String adjustedTarget = newTarget;
         // Only targets starting with "./", "../" or "~/" are rewritten; anything else, including
         // null, returns unchanged at the else branch.
         if (newTarget != null && (newTarget.startsWith("./") || newTarget.startsWith("../"))) {
            adjustedTarget = URIUtils.getRelativeUri(newTarget, false);
         }
         else if (newTarget != null && newTarget.startsWith("~/")) {
            // The tilde is dropped but the slash is kept, so "~/a/b" is passed on as "/a/b".
            adjustedTarget = URIUtils.getRelativeUri(newTarget.substring(1), false);
         }
         else {
            return newTarget;
         }

         if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
                  "processNewTarget", "Relative URI returned by URIUtils was {0}", adjustedTarget);

         String currentPath = (String) GlobalContext.zget("/request/path");
         // Resolution follows java.net.URI rules. For example, a current path "/app/list/view" and
         // a target "edit" resolve to "/app/list/edit".
         URI uri = URI.create(currentPath);
         adjustedTarget = uri.resolve(adjustedTarget).toString();

         // Sanitize the result so that it doesn't start with /..
         while (adjustedTarget.toString().startsWith("/..")) {
            // Strips every leading "/..". For example, "/../../x" becomes "/../x" and then "/x".
            adjustedTarget = adjustedTarget.substring(3);
         }

         StringBuilder sb = new StringBuilder();
         sb.append(scheme);
         sb.append("://");
         sb.append((Object) GlobalContext.zget("/request/serverName"));
         sb.append(":");
         sb.append((Object) GlobalContext.zget("/request/serverPort"));

         // A missing context root becomes an empty string, so the path follows the port directly.
         String cr = (String) GlobalContext.zget("/config/contextRoot", (String) null);
         if (cr == null) {
            cr = "";
         }

         sb.append(cr);
         sb.append(adjustedTarget);
         result = sb.toString();

         if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
                  "processNewTarget", "Resolved new target to the URL {0}", result);
      }

      return result;
   }
}
