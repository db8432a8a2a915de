/*
 * Bridges the HTTP server to the request-scoped global context. onHttp reads the port, HTTPS and
 * recycle settings from /config, then starts one static ZeroServer and passes it this adapter as
 * the request handler. service activates the request zone and copies the URI, path, headers,
 * cookies, parameters, method and streams into /request entries through setupContext. It then
 * hands control to DefaultRequestHandler, and its finally block updates the recycle counters,
 * cleans up multipart data and deactivates the zone. Headers, status and completion are read back
 * from the same /request entries by addHeaders, getResponseStatus and completeRequest, while a
 * daemon timer task checks the shared static counters each second and requests a recycle once a
 * limit is reached.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.events.EventEngine;
import zero.core.handlers.DefaultRequestHandler;
import zero.core.logging.LogHelper;
import zero.network.internal.timeutils.QuickApproxTime;
import zero.util.FirstElementArrayList;
import zero.util.http.HttpHeaderUtil;

/**
 * Adapts the HTTP server channel to the request context.
 */
public class ChannelFrameworkAdapter implements ZeroHttpRequestHandler {
	
	/**
	 * Context key that setupContext sets to TRUE when the request path does not fall under the
	 * configured context root; a 400 status is stored alongside it.
	 */
	public static final String INVALID_URI = "/request/invalidUri";
    /**
     * Default timeout that the no-argument stop passes on to ZeroServer.stop.
     */
    public static final int CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME = 60000; //maximum time allowed to shutdown the CF

	private static final String CLASS_NAME = ChannelFrameworkAdapter.class.getCanonicalName();
    /**
     * The logger is bound to the zero.core.cfadapter.messages resource bundle, so
     * java.util.logging can localize any message whose text matches a key in that bundle.
     */
    private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
    
	private static final long serialVersionUID = -2698446558046252360L;
	
	// to set multiple cookie values
    private final static String SET_COOKIE_HEADER = "Set-Cookie";

    /**
     * One server shared by every adapter instance. When it is non-null, onHttp returns early and
     * start throws; stop sets it back to null.
     */
    private static ZeroServer server;
    private int port;
    /**
     * Set from /config/https/port only when that value is positive and all three keystore settings
     * exist; otherwise it stays -1 as set in onHttp.
     */
    private int sslport;
    
    //if maxRequestsProperty is positive, save how many requests can be serviced before terminating the JVM
    //default is no max request limit (-1)
    private static long maxRequests = -1; 
    /**
     * Incremented in service only while maxRequests is positive, and compared against maxRequests
     * by the recycle monitor.
     */
    private static AtomicLong numService = new AtomicLong(0);
    
    //timeout to terminate the JVM. This is the idle timeout, the number of seconds to wait after
    //the last request was serviced, before terminating the JVM. Default is no timeout (-1).
    private static long idleTimeout = -1;
   
    //the time the last request was serviced, for the "time of last request" timeout monitor
    private static AtomicLong lastRequestServiceTime = new AtomicLong(0);
        
    //recycle monitor
    private static Timer timer = null; 
    /**
     * setupRecycleRequiredMonitor creates the timer and this task only while both are null; stop
     * cancels and clears the task but leaves the timer field set.
     */
    private static RecycleRequiredMonitorTask monitorTask = null;

    /**
     * Does nothing once the server exists. A missing HTTP port, or an HTTPS port without full
     * keystore settings, stores exitCode -1 and returns without starting. A non-positive HTTP port
     * only logs a warning, and startup continues with that value passed unchanged to ZeroServer.
     */
    public void onHttp() {
        if (server != null) {
            return;
        }
        Long value = (Long) GlobalContext.zget("/config/http/port");
        if (value == null) {
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onHttp", "MISSING_HTTP_PORT");
            GlobalContext.zput("/config/exitCode", -1);
            return;
        }
        this.port = value.intValue();
        if (port <= 0) {
        	LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onHttp", "HTTP_PORT_DISABLED");
        }
        
        // Reset here so that a missing or non-positive HTTPS port leaves -1 as the value handed to
        // ZeroServer.
        this.sslport = -1;
        if (GlobalContext.zcontains("/config/https/port")) {
            value = (Long)GlobalContext.zget("/config/https/port");
            if (value <= 0) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onStart", "HTTPS_PORT_DISABLED");
            } else {
                // All three keystore entries must be present. If any one is missing, the whole
                // startup is aborted, not just HTTPS.
                if (!GlobalContext.zcontains("/config/https/sslconfig#keyStore")
                        || !GlobalContext.zcontains("/config/https/sslconfig#keyStoreType")
                        || !GlobalContext.zcontains("/config/https/sslconfig#keyStorePassword")) {
                	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onHttp", "HTTPS_CONFIGURATION_INCOMPLETE");
                    GlobalContext.zput("/config/exitCode", -1);
                    return;
                }
                this.sslport = value.intValue();
            }
        }

        //set up the recycling configuration
        Boolean recycleEnabled = (Boolean)GlobalContext.zget("/config/zso/recycle/enable", Boolean.TRUE);
        // The lookup defaults to TRUE, so recycling is on unless config sets it to false
        // explicitly.
        if (Boolean.FALSE.equals(recycleEnabled) && logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "onHttp", "Recycle has been disabled via config");
        }
        // Limits are read only when the platform supports recycling and config has not disabled
        // it. Otherwise maxRequests and idleTimeout stay at -1, and the counter updates in service
        // are skipped.
        if (CFUtils.isRecycleSupported() && recycleEnabled) {
            boolean recycleRequiredMonitorNeeded = false; //tells whether we need to set up the timer/timertask for the recycle required monitor
            
            //need to find out what type of runtime we are using, dev or prod
            String mode = "/" + GlobalContext.zget("/config/runtime/mode");
            
            //check config for mode specific maxRequests
            Long tmp = (Long)GlobalContext.zget("/config/zso/recycle" + mode + "/maxRequests");
            
            //fall back to non-mode default maxRequests
            if (tmp == null) {
                // Example: with runtime mode dev, the lookup above tried
                // /config/zso/recycle/dev/maxRequests, and this generic key applies only when that
                // entry is absent. An unset mode concatenates to /null, so in practice the generic
                // key is used.
                tmp = (Long)GlobalContext.zget("/config/zso/recycle/maxRequests");
            }
            
            //if we have the maxRequests, use
            if ((tmp != null) && (tmp > 0)) {
                // A zero or negative setting leaves maxRequests at -1, which means no request
                // limit.
                maxRequests = tmp.longValue();
                recycleRequiredMonitorNeeded = true;
            }
            
            //check config for mode specific idleTimeout
            tmp = (Long)GlobalContext.zget("/config/zso/recycle" + mode + "/idleTimeout");
            
            //fall back to non-mode default idleTimeout
            if (tmp == null) {
                tmp = (Long)GlobalContext.zget("/config/zso/recycle/idleTimeout");
            }
            
            //if we have the idleTimeout, set lastRequestServiceTime to time of server start, and use
            if ((tmp != null) && (tmp > 0)) {
                // Seeding lastRequestServiceTime with the start time makes the idle clock begin at
                // startup, so a server that never gets a request still recycles after idleTimeout.
                // Left at 0, the first monitor run would see a huge elapsed time and recycle at
                // once.
                idleTimeout = tmp.longValue();
                
                //initialize our lastRequestServiceTime to the time the server was started
                lastRequestServiceTime.getAndSet(QuickApproxTime.getRef().getApproxTime());
                recycleRequiredMonitorNeeded = true;
            }
            
            if (recycleRequiredMonitorNeeded) {
                // Reached only when at least one of the two limits is positive.
                setupRecycleRequiredMonitor();
            }
        }
        // Runs whether recycling is configured or not; any failure to start comes back as a
        // RuntimeException.
        start();
    }
    
    /**
     * A result of -1 means request logging is off. Example: with requestLoggingLimit unset and
     * requestLogging true, this returns 16384; with requestLoggingLimit 0, it returns 0, which
     * still passes the > -1 checks elsewhere. Config is re-read on every call.
     */
    private static int getRequestLoggingLimit() {
        int limit = ((Number) GlobalContext.zget("/config/requestLoggingLimit", -1)).intValue();
        if (limit == -1) {
            if ((Boolean)GlobalContext.zget("/config/requestLogging", Boolean.FALSE)) {
                limit = 16 * 1024; //16K limit by default when only the older requestLogging flag is set
            }
        }
        return limit;
        
    }

    // ----------------------------------------------------------------------
    // start()
    // ----------------------------------------------------------------------

    public void start() {
        start(this);
    }

    /**
     * A second start throws, even from another adapter instance, because the server is static.
     * This and any other failure set exitCode -1 before the exception is wrapped and rethrown.
     */
    private static void start(ChannelFrameworkAdapter cfadapter) {
        try {
            if (server != null) {
                throw new IllegalStateException("IllegalState: Start called when server !=null.");
            }

            server = new ZeroServer(cfadapter, cfadapter.port, cfadapter.sslport);
            server.start(); //start the ZeroServer channel
        } catch (Exception ex) {
            GlobalContext.zput("/config/exitCode", -1);
            throw new RuntimeException("Unable to start CF", ex);
        }
    }

    // ----------------------------------------------------------------------
    // stop()
    // ----------------------------------------------------------------------

    public static void stop() {
        stop(CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME);
    }
    
    /**
     * The recycle task is cancelled before the server stops, so no further check can issue a
     * recycle during shutdown. Clearing server afterwards lets a later onHttp or start build a new
     * one.
     */
    public static void stop(int timeout) {
        try {
            if (monitorTask != null) {
                monitorTask.cancel();
                monitorTask = null;
            }
            if (server != null) {
                server.stop(timeout);
                server = null;
            }
        } catch (Exception ex) {
            throw new RuntimeException("Unable to stop CF", ex);
        }
    }

    // ----------------------------------------------------------------------
    // service()
    // ----------------------------------------------------------------------

    public void service(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) throws IOException, NoSuchMethodException {
        // Declared outside the try so the finally block can deactivate the zone, but only if the
        // zone handler was actually obtained.
        RequestZoneHandler requestZoneHandler = null;
        try {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service", "calling setupContext()");
            }
            // create the 'request' context
            requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry()
                    .getZoneHandler("request");
            // Activating the request zone before setupContext gives it a fresh /request scope to
            // write into. The finally block deactivates it even when setup throws.
            requestZoneHandler.activate();
            setupContext(req, resp);
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service", "calling fireEvents()");
            }
            // fireEvents swallows every Throwable from the handlers, so any exception reaching the
            // finally block below comes from zone activation or setupContext.
            fireEvents(req, resp);
        } finally {
            // Runs whether or not setup succeeded, so failed requests also count toward
            // maxRequests and also reset the idle clock.
            if (maxRequests > 0) {
                numService.addAndGet(1); //increment number of requests serviced
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service", "incremented number of serviced requests to "+numService.get());
                }
            }
            if (idleTimeout > 0) {
                lastRequestServiceTime.getAndSet(QuickApproxTime.getRef().getApproxTime());
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service", "reset last request time to "+lastRequestServiceTime.get());
                }
            }
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service", "calling completeRequest()");
            }
            // Multipart cleanup runs after the handlers have finished and before the zone is
            // deactivated.
            MultipartFormData.cleanup(req.getFileMap());
            if (requestZoneHandler != null) {
                requestZoneHandler.deactivate();
            }
        }
        
    }
    
    /**
     * Copies the request line, inbound headers and body, capped by the limit, into
     * logs/request-log-<nanoTime> under /config/root, then routes response output through the same
     * file. rdfo is stored as /request/outputStream with bos as its source stream, and the writer
     * over rdfo is installed on both bos and resp.
     */
    private void setupRequestLogging(Map<String, String> headers, ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) {
        if (getRequestLoggingLimit() == -1) {
            return;
        }
        
        // The nanoTime suffix gives each request its own file name. Both the bare name and the
        // full path are stored, and openRequestLogFile later reopens the file by the full path.
        String fileName= "request-log-" + System.nanoTime();
 		StringBuilder sb = new StringBuilder().append((Object) GlobalContext.zget("/config/root")).append("/logs/").append(fileName);
 		
 		/*
 		 * We need to keep track of the file used for request logging as well as the absolute path
 		 */
 		GlobalContext.zput("/request/requestLogName", fileName);
 		GlobalContext.zput("/request/requestLog", sb.toString());
 		
 		File f = new File(sb.toString());
        try {
            // An IOException here or further down, for example when the logs directory does not
            // exist, is logged and stops the setup, so this method then sets neither
            // /request/outputStream nor /request/writer.
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(resp);
            
            // The limit is read again from config rather than passed in from setupContext.
            RequestDataFileOutputStream rdfo = new RequestDataFileOutputStream(f, getRequestLoggingLimit());
            
            InputStream in = req.getInputStream();
            
            // Log the URI and Method
            logURIAndMethod(rdfo, req);
 
            // Log the In Headers
            logInHeaders(rdfo, headers);
            
            //Log the In Input Stream
            rdfo.useLimit = true; //when logging request input, only use the limit, do not re-read and dump the sources of input
            // logResponseStatus later sets useLimit back to false before it writes the status.
            logInputStream(rdfo, in);
            
            try {
                rdfo.write("\r\n=========================RESPONSE=========================\r\n".getBytes());
            } catch (IOException ioe) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", ioe.getMessage(), ioe);
            }
            
            // Set only after the RESPONSE marker is in the file, so the request part of the log is
            // complete before the source stream is attached.
            rdfo.setSourceOS(bos); 
            
            // No encoding is passed here, unlike createOutputStreamWriter, which picks the charset
            // from Content-Type.
            Writer writer = new OutputStreamWriter(rdfo);
            bos.setWriter(writer);
            resp.setOutputStream(bos);
            resp.setWriter(writer);
        
            GlobalContext.zput("/request/outputStream", rdfo);        
            // The context gets a new PrintWriter around the writer, while resp and bos keep the
            // unwrapped writer.
            GlobalContext.zput("/request/writer", new PrintWriter(writer));
       
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", e.getMessage(), e);
        }

    }
    
    /**
     * Writes the method and getRequestURI separated by a space and ending in CRLF, e.g. "GET
     * /app/x"; String.getBytes uses the platform default charset.
     */
    private void logURIAndMethod(OutputStream out, ZeroHttpRequestImpl req) {
        String method = req.getMethod();
        String URI = req.getRequestURI();
        StringBuilder sb = new StringBuilder().append(method).append(" ").append(URI).append("\r\n");
       
        try {
            out.write(sb.toString().getBytes());
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logURIAndMethod", "ERROR_LOGGING_URI", e.getMessage(), e);
        }
    }

    /**
     * in must be a ZeroInputStream, or the cast throws. Buffering is switched on and the current
     * position marked, then the stream is rewound to the start and copied to EOF in 1024-byte
     * chunks. Finally it is moved back to the mark, so handlers can still read the body.
     */
    private void logInputStream(OutputStream os, InputStream in) {
        byte[] b = new byte[1024];
        int read = -1;
        
        ZeroInputStream zis = (ZeroInputStream)in;
        zis.buffering = true; //turn on buffering to store the bytes in a buffer for resetting
        zis.markCurrentPosition();
        
        
        try {
            os.write("\r\n=========================InputStream=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_URI", ioe.getMessage(), ioe);
            // Nothing has been read yet at this point, so returning without resetToMark leaves the
            // stream where it was.
            return;
        }
        
        zis.resetToBeginning(); //make sure we start at the beginning of the stream, i.e. reset back to 0 in the buffer
        do {
            try {
                read = in.read(b);
                if (read == -1) break;
                os.write(b, 0, read);
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
                e.printStackTrace();
            } catch (Throwable t) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", t.getMessage(), t);
            }
        } while (read > -1);
        try {
            // Restores the position marked above, so the body read for the log is still available
            // to handlers through /request/input.
            zis.resetToMark();
            os.flush();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
        }
    }

    /**
     * Each entry becomes "Name: value" plus CRLF; repeated headers show up joined with ';' because
     * getHeaders built the map that way. A failed header write is logged and the remaining headers
     * are still written.
     */
    private void logInHeaders(OutputStream os, Map<String, String> headers) {
        
        try {
            os.write("\r\n=========================HEADERS INBOUND=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS" , ioe);
            return;
        }
        
        Set<Map.Entry<String, String>> es = headers.entrySet();
        for (Map.Entry<String, String> entry : es) {
            StringBuilder b = new StringBuilder(entry.getKey())
                .append(": ").append(entry.getValue())
                .append("\r\n");
            try {
                os.write(b.toString().getBytes());
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
            }
        }
        try {
            os.flush();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loginHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private void setupContext(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) {        
        // Fills /request from the request in turn: URI and path checks, server details, headers,
        // cookies, the output stream and writer setup, parameters, lazy remote host and locales,
        // method, and finally the input stream.
        String requestPath = req.getRequestURI();
        String queryString = req.getQueryString();

        GlobalContext.zput("/request/uri", getClientRequestURI(requestPath, queryString));
        GlobalContext.zput("/request/queryString", queryString);
        
        String contextRoot = (String) GlobalContext.zget("/config/contextRoot", "");
        boolean validRequest = true;
        
        // With contextRoot "/app", "/app/x" becomes "/x" and "/app" becomes "", while "/apple" and
        // "/other" are invalid. With the default "", any path starting with '/' passes unchanged,
        // "" stays "", and anything else is invalid.
        if (contextRoot != null && requestPath.startsWith(contextRoot)) {
            if (requestPath.length() > contextRoot.length() && requestPath.charAt(contextRoot.length()) == '/') {
                requestPath = requestPath.substring(contextRoot.length());
            }
            else if (requestPath.length() == contextRoot.length()) {
                requestPath = "";
            }
            else {
                validRequest = false;
            }
        }
        else {
            validRequest = false;
        }
        
        // An invalid path does not stop setup: the rest of the context is still filled in, leaving
        // the 400 status and the INVALID_URI flag for later handling.
        if (!validRequest) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setupContext", "INVALID_PATH", new String[] {requestPath, contextRoot});
            GlobalContext.zput("/request/status", 400);
            GlobalContext.zput(INVALID_URI, Boolean.TRUE);
        }
        
        GlobalContext.zput("/request/path", getNormalizedPath(requestPath));
        
        GlobalContext.zput("/request/serverName", req.getServerName());
        
        GlobalContext.zput("/request/serverPort", req.getServerPort());
        
        // Each header gets a FirstElementArrayList only if its key is not already present, and its
        // joined value is then appended through the "#*" suffix. Because getHeaders joins repeated
        // values with ';', each list normally receives a single element.
        Map<String, String> headers = getHeaders(req);         
        for (Map.Entry<String,String> entry : headers.entrySet()) {
            String key = "/request/headers/in/" + entry.getKey();
            if (!GlobalContext.zcontains(key)) {
                GlobalContext.zput(key, new FirstElementArrayList());
            }
            GlobalContext.zpost(key + "#*", entry.getValue());
        }
        // headersSent sets this to TRUE.
        GlobalContext.zput("/request/headers/sent", Boolean.FALSE);
        
        GlobalContext.zput("/request/cookies/in", getCookieMap(req.getCookies()));
        // Handlers add Cookie objects to this list, and addHeaders writes one Set-Cookie header
        // for each of them.
        GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>());
        
        // A negative limit means no request logging: the stream and writer are registered as lazy
        // commands. Otherwise the logging setup is installed right away.
        if (getRequestLoggingLimit() < 0) {
        	createOutputStreamWriter(resp);
        } else {
            setupRequestLogging(headers, req, resp);
        }
        
        Map<String ,String[]> qparms = req.getParameterMap();
        for (Map.Entry<String,String[]> qparm : qparms.entrySet()) {
            String key = "/request/params/" + qparm.getKey();
            // Each parameter gets a new list, replacing any earlier entry, and every value is
            // appended in array order. Example: ?a=1&a=2 gives /request/params/a holding 1 then 2.
            GlobalContext.zput(key, new FirstElementArrayList());
            for (String value : qparm.getValue()) {
                GlobalContext.zpost(key + "#*", value);
            }
        }
        
        GlobalContext.zput("/request/files", req.getFileMap());
        GlobalContext.zput("/request/scheme", req.getScheme());
        GlobalContext.zput("/request/protocol", req.getVersion());
        GlobalContext.zput("/request/remoteAddress", req.getRemoteAddress());
        // Wrapped in a command so the host name is looked up only when first read, and then
        // cached. A null result is not cached, so the next read looks it up again.
        GlobalContext.zput("/request/remoteHost", new BaseCommandImpl() {
            Object value = null;

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(ParsedURI parsedUri) {
                if (value == null) {
                    value = req.getRemoteHostName();
                }
                return (T) value;
            }
        });

        GlobalContext.zput("/request/remotePort", req.getRemotePort());
        // Parsed from Accept-Language only when first read, then cached in the same way as
        // remoteHost.
        GlobalContext.zput("/request/locales", new BaseCommandImpl() {
            Object value = null;

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(ParsedURI parsedUri) {
                if (value == null) {
                    value = HttpHeaderUtil.getLocales((String) GlobalContext.zget("/request/headers/in/Accept-Language"));
                }
                return (T) value;
            }
        });
                
       setupMethod(req);
                
        try {
            // When request logging is on, logInputStream has already moved this stream back to its
            // mark, so handlers read the body from there.
            GlobalContext.zput("/request/input", req.getInputStream());
        }
        catch(IOException ex) {
            throw new RuntimeException("Unable to set input stream", ex);
        }
    }
    
    private String getNormalizedPath(String path) {
        if ((path == null) || (path.length() == 0)) {
            return path;
        }
        try {
            return new URI("http://host" + path).normalize().getPath();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Unable to parse request path into URI: " + path, e);
        }
    }
    
    /**
     * Registers two lazy commands. The output stream is built on its first read, with the charset
     * taken from the outgoing Content-Type, then the incoming one, then
     * /config/defaultContentType. The writer, on its first read, wraps that stream's field w. Each
     * put returns the new value without assigning it to the cached field.
     */
    private void createOutputStreamWriter(final ZeroHttpResponseImpl resp) {
        GlobalContext.zput("/request/outputStream", new BaseCommandImpl() {
            ByteArrayOutputStream outputStream = null;
            
            @SuppressWarnings("unchecked")
            @Override
            public <T,V> T put(ParsedURI parsedUri, V newValue) {
                return (T) newValue;
            }

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI parsedUri) {
                if (outputStream == null) {
                    // #0 picks the first value of the outgoing Content-Type list.
                    String contentType = (String) GlobalContext.zget("/request/headers/out/Content-Type#0");
                    if (contentType == null) {
                        contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type");
                    }
                    if (contentType == null) {
                        contentType = (String) GlobalContext.zget("/config/defaultContentType");
                    }
                    String encoding = HttpHeaderUtil.getCharacterEncoding(contentType);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream(resp);
                    Writer writer = new OutputStreamWriter(baos, encoding);
                    baos.setWriter(writer);  
                    outputStream = baos;
                    
                    // resp receives the stream only on this first read, and later reads return the
                    // same instance.
                    resp.setOutputStream(outputStream);
                }                
                return (T) outputStream;
            }
        });
        GlobalContext.zput("/request/writer", new BaseCommandImpl() {
            PrintWriter printWriter = null;
            
            @SuppressWarnings("unchecked")
            @Override
            public <T,V> T put(ParsedURI parsedUri, V newValue) {
                return (T) newValue;
            }

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI parsedUri) {
                if (printWriter == null) {
                    // Reading /request/outputStream here goes through the stream command above, so
                    // the stream and its writer exist before the PrintWriter wraps baos.w.
                    ByteArrayOutputStream baos = (ByteArrayOutputStream) GlobalContext.zget("/request/outputStream");
                    printWriter = new PrintWriter(baos.w);
                    resp.setWriter(printWriter);
                }                
                return (T) printWriter;
            }
        });        
    }
    
    /**
     * Example: "/a" and "x=1" give "/a?x=1", a null query gives "/a", and an empty query gives
     * "/a?".
     */
    private String getClientRequestURI(String requestUri, String queryString) {
        StringBuilder sb = new StringBuilder(requestUri);
        if (queryString != null) {
            sb.append("?").append(queryString);
        }
        return sb.toString();
    }

           
    /**
     * Groups cookies by name in arrival order, so a repeated name gives a list with several
     * entries. The enhanced for loop needs a non-null array.
     */
    private HashMap<String,List<Cookie>> getCookieMap(Cookie[] cookies) {
        HashMap<String,List<Cookie>> map = new HashMap<String,List<Cookie>>();
        for (Cookie c : cookies) {
            List<Cookie> list = map.get(c.getName());
            if (list == null) {
                list = new ArrayList<Cookie>();
                map.put(c.getName(), list);
            }
            list.add(c);
        }
        return map;
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, String> getHeaders(ZeroHttpRequestImpl req) {
        Map<String, String> headerMap = new HashMap<String, String>();
        for (Enumeration<?> e = req.getHeaderNames(); e.hasMoreElements(); ) { 
            String header = (String)e.nextElement();          
            Enumeration<?> vals= req.getHeaders(header);
            
            StringBuffer sb = new StringBuffer();
                       
            sb.append(vals.nextElement());
            
            while (vals.hasMoreElements()) {
                sb.append(";" + vals.nextElement());
            }
            
            headerMap.put(header, sb.toString());
        } 
        
        return headerMap;
    }
    
    /**
     * Fires the request events through the DefaultRequestHandler.
     */   
    private void fireEvents(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents", "entering fireEvents(request, response)");
        }
        // A new DefaultRequestHandler is created for each request. Any Throwable it raises is
        // logged here and goes no further, so service's finally block always runs normally.
        try {
            DefaultRequestHandler requestHandler = new DefaultRequestHandler();
            requestHandler.onRequest(resp, this);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, "ChannelFrameworkAdapter", "fireEvents", "REQUEST_HANDLER_ERROR", t.getMessage(), t);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents", "leaving fireEvents(request, response)");
        }
    }
    
    /**
     * Calculate the Server header string.
     * The core version is taken from the name of the zero.core dependency, after its first '-'.
     */
    static String serverString = null;
    /**
     * Cached in an unsynchronized static, so concurrent first calls may each compute it, with the
     * same result. Example: a dependency file named zero.core-1.0.jar gives the fixed label
     * followed by " - core-1.0.jar", since substring keeps the '-'; a name without '-' gives the
     * label alone.
     */
    public static String getServerString() {
        if (serverString == null) {
            String dependencyRoot = (String)GlobalContext.zget("/config/dependencies/zero.core");
            File dr = new File(dependencyRoot);
            String dfile = dr.getName(); //this returns the name of the file (could be the file itself, or the name of the jar)
            int idx = dfile.indexOf("-");
            
            if (idx == -1) {
                serverString = "IBM WebSphere sMash 1.0"; 
            }
            else {
                serverString = "IBM WebSphere sMash 1.0" + " - core" + dfile.substring(idx);
            }
        }
        return serverString;
    }
  
    @SuppressWarnings("unchecked")
    public void addHeaders(ZeroHttpResponseImpl resp, boolean hasResponseEntity) {
        try {
            EventEngine.fire("sendingHeaders", null);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINER)) {
                logger.throwing(CLASS_NAME, "addHeaders", e);
            }
        }
        
        String contentType = (String) GlobalContext.zget("/request/headers/out/Content-Type#0");
        // The default is applied only when a response entity exists, so a bodiless response with
        // no Content-Type is sent without one and without a warning.
        if ((contentType == null) && (hasResponseEntity)) {
            contentType = (String) GlobalContext.zget("/config/defaultContentType");
            if (contentType != null) {
                GlobalContext.zput("/request/headers/out/Content-Type", contentType);
            } else {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "addHeaders", "NO_CONTENT_TYPE");
            }
        }
        
        List<String> headerPaths= GlobalContext.zlist("/request/headers/out");
        for (String headerPath : headerPaths) {
            // The header name is the last path segment. List values are joined with commas, e.g. a
            // list holding a and b is sent as "a,b".
            String header_name = headerPath.substring(headerPath.lastIndexOf('/')+1);
            Object header_value = GlobalContext.zget(headerPath);
            
            String header_string = objectToString(header_value);
            
            try {
                // A value the response rejects is logged and skipped, and the remaining headers
                // are still set.
                resp.setHeader(header_name, header_string);
            } catch (IllegalArgumentException iaex) {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "addHeaders", "ILLEGAL_HEADER_VALUE", new Object[] {header_name, header_string});
                }
            }
        }
       
        if (!GlobalContext.zcontains("/request/headers/out/Expires") &&
            !GlobalContext.zcontains("/request/headers/out/Cache-Control")) {
            resp.setHeader("Cache-Control", "max-age=0, must-revalidate");
        }
        
        String server_label = "Server";
        resp.setHeader(server_label, getServerString());
        if (GlobalContext.zcontains("/request/cookies/out")) {
             ArrayList<Cookie> cookies = 
            		 (ArrayList<Cookie>) GlobalContext.zget("/request/cookies/out");
             for (Cookie cookie : cookies) {
         		resp.setHeader(SET_COOKIE_HEADER, CookieUtils.toString(cookie));
             }
        }
    }

    
    
    /**
     * Does nothing unless request logging is on. Otherwise it turns useLimit off, switches
     * write2source off for the two status writes and back on afterwards, and writes the code that
     * getResponseStatus resolves.
     */
    public void logResponseStatus() {
        int status = getResponseStatus();
        
        if (getRequestLoggingLimit() > -1) {
            RequestDataFileOutputStream os = (RequestDataFileOutputStream) GlobalContext.zget("/request/outputStream");
            os.useLimit = false;
            os.setWrite2source(false);
            StringBuilder sb = new StringBuilder().append("\r\nResponse Code: ").append(status).append("\r\n");
            try {
                os.write("\r\n=========================RESPONSE CODE=========================\r\n".getBytes());
                os.write(sb.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            os.setWrite2source(true);
        }
    }
    
    
    /**
     * Reopens, read-write, the file that setupRequestLogging created, using the path stored in
     * /request/requestLog. Returns null when logging is off; the caller closes the file it
     * receives.
     */
    public RandomAccessFile openRequestLogFile() throws FileNotFoundException{
        RandomAccessFile raf = null;
        if (getRequestLoggingLimit() > -1) {
            String requestLogLocation = (String) GlobalContext.zget("/request/requestLog");    
            raf = new RandomAccessFile(requestLogLocation, "rw");
        }
        return raf;
    }
    
    public boolean accessLoggingEnabled() {
        boolean enabled = false;
        if (GlobalContext.zcontains("/config/accessLogging")) {
            // A missing key means disabled; when the key is present, its value has to be a
            // Boolean.
            enabled = (Boolean)GlobalContext.zget("/config/accessLogging");
        }
        return enabled; 
    }
    
    public void headersSent() {
        GlobalContext.zput("/request/headers/sent", Boolean.TRUE);
    }
    
    /**
     * Defaults to 500 when no status was set or the value is not numeric. An Integer is used
     * directly and anything else is parsed from toString, so a Long 404 or the text "404" both
     * give 404.
     */
    public int getResponseStatus() {    
        Object statusObject  = GlobalContext.zget("/request/status");
        int status = 500;
        if (statusObject == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getResponseStatus", "NO_STATUS");
        } else if (statusObject instanceof Integer) {
            status = ((Integer)statusObject).intValue();
        } else {
            try {
                status = (Integer.parseInt(statusObject.toString()));
            } catch (NumberFormatException nfe) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getResponseStatus", "INVALID_STATUS", statusObject.toString());
            }
        }
        
        return status;
    }
    
    /**
     * Only two rewrites happen: HEAD becomes GET, and POST becomes PUT or DELETE when
     * X-Method-Override names one. The parameter takes precedence over the header, and the match
     * is case-sensitive, so "put" or "PATCH" leave the method as POST.
     */
    private void setupMethod(ZeroHttpRequestImpl req) {
        String newMethod = null;
        String method = req.getMethod();
        if ("HEAD".equals(method)) {
            newMethod = "GET";
        }
        else if ("POST".equals(method)) {
            newMethod = req.getParameter("X-Method-Override");
            if (newMethod == null) {
                newMethod = req.getHeader("X-Method-Override");
            }
        }
        
        if ((("POST".equals(method) && ("PUT".equals(newMethod) || "DELETE".equals(newMethod))) ||
            (method.equals("HEAD") && "GET".equals(newMethod)))) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "setupMethod", "overriding request method " + method + " with " + newMethod);
            }
            GlobalContext.zput("/request/method", newMethod);
        }
        else {
            GlobalContext.zput("/request/method", req.getMethod());
        }        
    }
       
    /**
     * When the lazy commands from createOutputStreamWriter are registered, these reads are what
     * build the stream and writer handed to resp. logResponseStatus runs before
     * resp.completeRequest, so the status reaches the request log first. Any Throwable is logged
     * and not rethrown.
     */
    public void completeRequest(ZeroHttpResponseImpl resp) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "completeRequest", "calling completeRequest(response)");
        }
        try {
            OutputStream os  = (OutputStream) GlobalContext.zget("/request/outputStream");
            Writer w = (Writer) GlobalContext.zget("/request/writer");
            InputStream in = (InputStream) GlobalContext.zget("/request/input");
            logResponseStatus();
            resp.completeRequest(in, os, w);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "completeRequest", "ERROR_COMPLETING_REQUEST", t.getMessage(), t);
        }
        
    }
    
    /**
     * A collection gives its elements joined with commas, and an empty one gives ""; any other
     * object, including null, goes through String.valueOf.
     */
    private String objectToString(Object obj) {
        if (obj instanceof Collection ) {
            StringBuilder value = new StringBuilder(25);
            Collection<?> collection = (Collection<?>) obj;
            for (Object element : collection) {
                if (value.length() > 0) {
                    value.append(",");
                }
                value.append(element);
            }
            return value.toString();
        } else {
            return String.valueOf(obj);
        }
    }
        
    /**
     * Read by RecycleRequiredMonitorTask without locking. The counters are atomics, while
     * maxRequests and idleTimeout are plain statics written in onHttp.
     */
    public static long getLastRequestServiceTime() {
        return lastRequestServiceTime.longValue();
    }

    public static long getMaxRequests() {
        return maxRequests;
    }

    public static long getNumService() {
        return numService.get();
    }

    public static long getIdleTimeout() {
        return idleTimeout;
    }

    private synchronized void setupRecycleRequiredMonitor() {
        if (timer == null && monitorTask == null) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "setupRecycleRequiredMonitor", "Setting up recycle monitor with maxRequests=" + maxRequests + " idleTimeout=" + idleTimeout);
            }
            // The daemon flag means this timer thread does not keep the JVM alive on its own. The
            // first check runs immediately after scheduling.
            timer = new Timer("Recycle Monitor", true);
            monitorTask = new RecycleRequiredMonitorTask();
            timer.schedule(monitorTask, 0, 1000); //wake up and run every second
        }
    }
    
    /**
     * Recycle monitor task. Checks if the server is ready to be recycled. i.e. if it has reached the
     * max serviced requests (maxRequests) or if it has hit the idle timeout (idleTimeout). If either of these limits, are
     * hit, issue a restart request and cancel the monitor task.
     */
    private static class RecycleRequiredMonitorTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Checking for recycle attributes");
                }
                
                boolean shouldShutDown = false;
                
                //check the time of the last request served
                if (getIdleTimeout() > -1) {
                    // Example: with idleTimeout 300 and the last request 299999 ms ago, integer
                    // division gives 299 seconds, so a recycle waits until a full 300 seconds have
                    // passed.
                    long lastServiceTime = getLastRequestServiceTime();
                    long currentTime = QuickApproxTime.getRef().getApproxTime();
                    long elapsed = (currentTime-lastServiceTime)/1000; //duration since last request service time in seconds
                    if (elapsed >= getIdleTimeout()) {
                        shouldShutDown = true;
                        if (logger.isLoggable(Level.FINER)) {
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Idle Timeout has been reached");
                        }
                    }
                }

                //check if we have reached the max number of requests serviced
                if ((getMaxRequests() > -1) && (getNumService() >= getMaxRequests())) {
                    shouldShutDown = true;
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Max Requests has been reached");
                    }
                }
                
                //if either criteria of max requests or idle timeout is met, trigger a restart
                if (shouldShutDown) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run", "Limits have been reached, a restart request will be issued");
                    }
                    CFUtils.requestRecycle(); //issue the restart request
                    // Cancelling right after the request stops later ticks from issuing repeated
                    // recycle requests; the timer thread itself keeps running.
                    cancel(); //cancel this task
                }
            } catch(Exception ex) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run", "An exception as occurred on the recycle monitor thread:"+ex, ex);
                }
                // An exception ends monitoring for good, and no recycle is requested on this path.
                cancel();
            }
        }
    }
}
