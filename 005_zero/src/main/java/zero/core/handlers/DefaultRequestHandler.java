/*
 * Runs one request through a fixed chain of events fired by EventEngine: requestBegin, secure,
 * preInvoke, the event named by the HTTP method, then postInvoke, log and requestEnd. All steps
 * share state through GlobalContext, and /request/status acts as the stop flag. Once any handler
 * sets it, the remaining pre-dispatch steps and their handlers are skipped. If it is already set
 * on entry, only an error page with that status is sent. Exceptions become 404, 405 or 500 error
 * pages, and the finally block then fires the closing events, completes the response and
 * deactivates the request zone.
 */
package zero.core.handlers;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.ChannelFrameworkAdapter;
import zero.core.cfadapter.ZeroHttpResponseImpl;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;

public class DefaultRequestHandler {

    private static final String CLASS_NAME = DefaultRequestHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");

    public void onRequest (ZeroHttpResponseImpl resp, ChannelFrameworkAdapter adapter)
    {
        // The dump is only built when FINER is loggable, so this is cheap when fine logging is
        // off.
        logGCContents(Level.FINER,"Before processing request");
        try {
            // A status that is already present means an earlier stage decided the outcome, so no
            // handler events are fired for this request.
            Integer status = (Integer) GlobalContext.zget("/request/status");
            if (status == null) {
                requestBegin();
                secure();
                // postInvoke sits in an inner finally so it still fires when preInvoke or the
                // method handler throws; that exception then continues to the catch blocks below.
                try {
                    preInvoke();
                    invoke();
                }
                finally {
                    postInvoke();
                }
            } else {
                ErrorPage.send(status, null, "Error during request setup");
            }
        } catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "FILE_NOT_FOUND", new Object[] {GlobalContext.zget("/request/uri"), e.getMessage()}, e);
            ErrorPage.send (404, null, "Resource Not Found", e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "METHOD_NOT_FOUND", new Object[] {GlobalContext.zget("/request/uri"), e.getMessage()}, e);
            ErrorPage.send (405, null, "Method Not Found", e);
        } catch (Throwable e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "REQUEST_ERROR", new Object[] {GlobalContext.zget("/request/uri"), e.getMessage()}, e);
            ErrorPage.send (500, null, "Error", e);
        } finally {
            // This order is kept whatever the outcome: log handlers run before the response is
            // completed, requestEnd handlers run after it, and the request zone is deactivated
            // only after those handlers have finished.
            log();
          adapter.completeRequest(resp);
            requestEnd();
            ZoneHandler requestHandler = GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
            if (requestHandler != null) {
                requestHandler.deactivate();
            }
        }
          // This is outside the finally, so it runs only when the block above completes without
          // throwing.
          logGCContents(Level.FINER,"After processing request");
    }

    private void requestBegin() {
        // Each pre-dispatch step checks the status first, so a handler in an earlier step that
        // sets it stops every later step.
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST,"Before firing requestBegin event");
                // The dispatcher checks the status again before each handler, so a handler that
                // sets it also stops the rest of this event's handlers.
                EventEngine.fire ("requestBegin", null, skipWhenStatusSetDispatcher);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void secure() {
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST,"Before firing secure event");
                // Unlike requestBegin and preInvoke, this uses a fresh OneOrNoneDispatcher instead
                // of the status-checking dispatcher.
                EventEngine.fire ("secure", null, new OneOrNoneDispatcher());
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void preInvoke() {
        if (!GlobalContext.zcontains("/request/status")) {
            try {
                logGCContents(Level.FINEST,"Before firing preInvoke event");
                EventEngine.fire ("preInvoke", null, skipWhenStatusSetDispatcher);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void invoke() throws FileNotFoundException, NoSuchMethodException {
        if (!GlobalContext.zcontains("/request/status")) {
            String method = (String) GlobalContext.zget("/request/method");
            // Status is set to 200 before the method handler runs, so the handler starts from
            // success and may overwrite it. For example, method "GET" fires the event "GET".
            GlobalContext.zput("/request/status", 200);
            logGCContents(Level.FINEST,"Before firing " + method + " event");
            EventEngine.fire(method, null, new OneDispatcher());
        }
    }

    private void postInvoke() {
        try {
            logGCContents(Level.FINEST,"Before firing postInvoke event");
            // ignoreExceptionsDispatcher logs a failing handler's exception instead of throwing
            // it, and failures of fire itself are only logged here, so the cleanup in onRequest
            // goes on.
            EventEngine.fire("postInvoke", null, ignoreExceptionsDispatcher);
        } catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
        }
    }

    private void log() {
        try {
            logGCContents(Level.FINEST,"Before firing log event");
            EventEngine.fire("log", null, ignoreExceptionsDispatcher);
        } catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
        }
    }

    private void requestEnd() {
        try {
            logGCContents(Level.FINEST,"Before firing requestEnd event");
            EventEngine.fire("requestEnd", null, ignoreExceptionsDispatcher);
        } catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
        }
    }

    /**
     * If zdump throws, the exception goes to logger.throwing and the placeholder text is logged in
     * place of the dump, so a failing dump never breaks request handling.
     */
    private void logGCContents(Level logLevel, String header)
    {
        // Under critical error conditions, zdump can throw an exception.
        // Force it to be logged, if logging is enabled at the configured level.
        if (logger.isLoggable(logLevel))
        {
            String zdump = "__EXCEPTION_IN_ZDUMP__";
            try 
            {
                zdump = GlobalContext.zdump("/");  // Root level dump
            }
            catch (Throwable t)
            {
                logger.throwing(CLASS_NAME, "logGCContents", t);
            }
            
            LogHelper.log(logger, logLevel, CLASS_NAME, "logGCContents", header + "\n" + zdump);
        }
    }

    /**
     * One static instance serves all requests; it holds no state and reads the status from the
     * global context on each call, returning false without running the handler once the status is
     * set.
     */
    private static EventDispatcher skipWhenStatusSetDispatcher = new EventDispatcher() {
        @Override
        public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
            if (GlobalContext.zcontains("/request/status")) return false;
            return super.invoke(handlerInfo);
        }
    };

    /**
     * Catches Exception but not Error from a handler, logs it with the event name from
     * /event/_name, and reports true as if the call had succeeded.
     */
    private static EventDispatcher ignoreExceptionsDispatcher = new EventDispatcher() {
        @Override
        public boolean invoke(HandlerInfo handlerData) {
            try {
                return super.invoke(handlerData);
            } catch (Exception e) {
                String eventName = (String) GlobalContext.zget("/event/_name");
                LogHelper.log(logger, Level.SEVERE, this.getClass().getCanonicalName(), "invoke", "INVOKE_FAILURE", new Object[]{eventName, handlerData}, e);
                // Logged but not re-thrown.
                return true;
            }
        }
    };
}
