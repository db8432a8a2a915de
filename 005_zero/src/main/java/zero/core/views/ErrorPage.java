/*
 * Turns a status, optional output headers, a message and an optional throwable into an error
 * response by storing them under the request paths of the global context and rendering the "error"
 * view. If that render fails with a runtime exception, the method tries once more with a fallback.
 * For the fallback it sets status 500, wraps the original message, and asks ErrorResolver for the
 * "errorError" page. A failure of the second render propagates to the caller.
 */
package zero.core.views;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The error page is the last remaining hope for a response in the case of server error
 */
public class ErrorPage {
    private static final String CLASS_NAME = ErrorPage.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");

    /**
     * ErrorResolver reads this key and deletes it after use, so a page named here applies to one
     * render only.
     */
    public static final String EXCEPTION = "/request/error/exception";
    public static final String MESSAGE = "/request/error/message";
    public static final String REQUEST_ERROR_PAGE = "/request/error/page";

    public static void send(int status, Map<String, Object> headers, String msg) {
        send(status, headers, msg, null);
    }

    public static void send(int status, Map<String, Object> headers, String msg, Throwable throwable) {
        GlobalContext.zput("/request/status", status);
        if (headers != null) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // Each header goes under its own out-header key. A null map leaves the outgoing
                // headers untouched.
                GlobalContext.zput("/request/headers/out/" + header.getKey(), header.getValue());
            }
        }
        GlobalContext.zput(MESSAGE, msg);
        GlobalContext.zput(EXCEPTION, throwable);
        GlobalContext.zput("/request/view", "error");
        try {
            ViewEngine.render();
        } catch (RuntimeException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "send", "ERROR_RENDERING_ERROR", status, e);
            // Overwrites the original status, message and exception, so the fallback page
            // describes the rendering failure.
            GlobalContext.zput("/request/status", 500);
            GlobalContext.zput(MESSAGE, "Error processing error page with original message:" + msg);
            GlobalContext.zput(EXCEPTION, e);
            GlobalContext.zput(REQUEST_ERROR_PAGE, "errorError");
            ViewEngine.render();
        }
    }

}
