/*
 * Base for connection handlers that log the request and the response. Both callbacks go through
 * one path: a LoggerSource builds the message map for the phase, and the subclass's logMessage
 * sends it somewhere. The target name captured in onRequest is kept in an instance field and
 * reused in the response phase. So one instance is expected to see onRequest before onResponse, or
 * destinationName stays null. A ConnectionException from either step is written into
 * /connection/response/body instead of being thrown.
 */
package zero.core.connection.handlers.logger;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.handlers.Handler;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class AbstractLoggerHandler implements Handler {

    private static final String CLASS_NAME = AbstractLoggerHandler.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

    protected String destinationName;

    /**
     * The lowercase constant names are concatenated into configuration keys such as
     * "#request/keys", so renaming them changes which settings are read.
     */
    public enum Phase {
        request, response
    }

    @Override
    public void onRequest() {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onRequest", "this:{0}", new Object[]{this});
        }

        // Only set here, never in onResponse; the cast requires the target to be stored as a
        // String.
        destinationName = (String) GlobalContext.zget("/connection/request/target");
        log(Phase.request);
    }

    @Override
    public void onResponse() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onResponse", "this:{0}", new Object[]{this});
        }
        log(Phase.response);
    }

    private void log(Phase phase) {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "log", "ENTRY this:{0} phase:{1} destinationName:{2}", new Object[]{this, phase, destinationName});
        }

        try {
            final Map<String, Object> message = getLoggerSource().getMessage(phase);
            logMessage(phase, message);

        } catch (final ConnectionException e) {
            // Any earlier response body is replaced by the exception object itself, so response
            // consumers must handle a non-string body.
            GlobalContext.zput("/connection/response/body", e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "log", "EXIT this:{0} phase:{1}", new Object[]{this, phase});
        }
    }

    public abstract String getLoggerName();

    public abstract LoggerSource getLoggerSource();

    public abstract void logMessage(Phase phase, Map<String, Object> message) throws ConnectionException;
}
