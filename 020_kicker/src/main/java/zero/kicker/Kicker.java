/*
 * Sends a notification to a receiver URL by HTTP POST, retrying with exponential backoff until a
 * 2xx status arrives or the attempt limit is reached. The two context-driven kick overloads read
 * the receiver URL, task name, attempt limit, delay cap and connection config from GlobalContext
 * under /event, fill in defaults and delegate. The map overload form-encodes its data plus a
 * kickerName entry, then hands off to the string-body overload, which does the network work. A
 * true result means some attempt received a 2xx status.
 */
package zero.kicker;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Kicker {

    private static final String CLASS_NAME = Kicker.class.getName();
    
    private static Logger logger = Logger.getLogger(CLASS_NAME, Kicker.class.getPackage().getName() + ".messages");
    
    /**
     * Used when /event/maxRetries is absent; it bounds total attempts, including the first, so 5
     * means at most 5 POSTs.
     */
    public static final int DEFAULT_RETRIES = 5;
    /**
     * Cap in seconds on the wait between attempts, turned into milliseconds before use.
     */
    private static final int DEFAULT_MAX_DELAY = 5;
    
    public static boolean kick(final Map<String, String> data) {
        String receiverURL = (String) GlobalContext.zget("/event/receiverURL");
        String kickerName = (String)GlobalContext.zget("/event/_taskName");
        Number maxRetries = (Number) GlobalContext.zget("/event/maxRetries");
        Number maxDelay = (Number) GlobalContext.zget("/event/maxDelay");
        Map<String, Object> connectionProps = (Map<String, Object>) GlobalContext.zget("/event/config");
        // Only the numeric settings get defaults; a null config falls through to plain http in the
        // worker overload.
        if (maxRetries == null) {
            maxRetries = DEFAULT_RETRIES;
        }

        if (maxDelay == null) {
            maxDelay = DEFAULT_MAX_DELAY;
        }
        
        return kick(receiverURL, kickerName, data, maxRetries.intValue(), maxDelay.intValue(), connectionProps);
    }
    
    public static boolean kick(final String postBody, String contentType) {
        String receiverURL = (String) GlobalContext.zget("/event/receiverURL");
        String kickerName = (String)GlobalContext.zget("/event/_taskName");
        Number maxRetries = (Number) GlobalContext.zget("/event/maxRetries");
        Number maxDelay = (Number) GlobalContext.zget("/event/maxDelay");
        Map<String, Object> connectionProps = (Map<String, Object>) GlobalContext.zget("/event/config");
        if (maxRetries == null) {
            maxRetries = DEFAULT_RETRIES;
        }

        if (maxDelay == null) {
            maxDelay = DEFAULT_MAX_DELAY;
        }
        
        return kick(receiverURL, kickerName, postBody, contentType, maxRetries.intValue(), maxDelay.intValue(), connectionProps);
    }
    
    public static boolean kick(final String receiverURL, final String kickerName, final Map<String,String> data, final int maxRetries, final int maxDelay, final Map<String, Object> connectionProps) {
        String kickData = null;
        try {
            kickData = produceEncodedKickData(kickerName, data);
        } catch (UnsupportedEncodingException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "kick", "CWPZA3000", new Object[] {e}, e);
            // An encoding failure returns false before any request is made.
            return false;
        }
        return kick(receiverURL, kickerName, kickData, "application/x-www-form-urlencoded; charset=utf-8", maxRetries, maxDelay, connectionProps);
    }
    
    /**
     * Each pass of the loop builds a new Connection; a maxRetries of zero or less skips the loop
     * and returns false.
     */
    public static boolean kick(final String receiverURL, final String kickerName, final String postBody, String contentType, final int maxRetries, final int maxDelay, Map<String, Object> connectionProps) {
        // Not reset between attempts, so a thrown attempt leaves the earlier non-2xx value (or 0)
        // and counts as a failure.
        int responseCode = 0;
        int retryNum = 0;
        long currentDelay = 0;
        double multiplier = 2.0;
        double initialDelay = 500.0;
        long maxDelayLong = maxDelay * 1000L;
        boolean success = false;
        OutputStream out = null;
        while (!success && retryNum < maxRetries) {
            try {
                // The delay is 0 before the first attempt and grows only after failures.
                Thread.sleep(currentDelay);
                Connection conn = new Connection(receiverURL, Connection.Operation.POST);
                if (connectionProps != null) {
                    // The presence of an httpsConfig key alone picks https; the same map is passed
                    // as the configuration either way.
                    String protocol = (connectionProps.containsKey("httpsConfig")) ? "https" : "http";
                    conn.setProtocolConfiguration(protocol, connectionProps);
                } else {
                    conn.setProtocolConfiguration("http", null);
                }
                conn.addRequestHeader("Content-Type", contentType);
                conn.setRequestBody(postBody);
                Connection.Response resp = conn.getResponse();
                // A non-numeric status makes parseInt throw, which the catch below logs as one
                // more failed attempt.
                responseCode = Integer.parseInt(resp.getResponseStatus());
                // The body is read but discarded; only the status code decides success.
                resp.getResponseBodyAsString();
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "kick", "CWPZA3001", new Object[] {e}, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "kick", "CWPZA3002", new Object[] {ioe}, ioe);
                    }
                }
            }
            
            if (responseCode >= 200 && responseCode < 300) {
                success = true;
            } else {
                retryNum = retryNum + 1;
                // exponential backoff; the last delay is kept once the next one would exceed maxDelay
                long newDelay = (long) ((initialDelay) * (multiplier * Math.pow(multiplier, retryNum - 1)));
                if (newDelay <= maxDelayLong) {
                    currentDelay = newDelay;
                }
            }
        }
        return success;
    }
    
    /**
     * Copies data so the caller's map is untouched; the kickerName entry replaces any same-named
     * key, and HashMap gives no fixed pair order.
     */
    private static String produceEncodedKickData(final String kickerName, final Map<String,String> data) throws UnsupportedEncodingException {
        Map<String, String> defaultMap = new HashMap<>();
        if (data != null) {
            defaultMap.putAll(data);
        }
        defaultMap.put("kickerName", kickerName);
        
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> ent : defaultMap.entrySet()) {
            if (index > 0) {
                sb.append("&");
            }
            // UTF-8 here matches the charset announced in the Content-Type header; for example a
            // space becomes '+'.
            sb.append(URLEncoder.encode(ent.getKey(), "UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(ent.getValue(), "UTF-8"));
            index++;
        }
        return sb.toString();
    }

}
