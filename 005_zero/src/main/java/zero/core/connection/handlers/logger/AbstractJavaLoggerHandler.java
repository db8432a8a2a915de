/*
 * Writes each logged message to a java.util.logging logger. The logger name, source class, level
 * and method name are all read from the connection configuration. The logger name and source both
 * default to the subclass's getLoggerName(), the level defaults to INFO, and the method defaults
 * to the phase name.
 */
package zero.core.connection.handlers.logger;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class AbstractJavaLoggerHandler extends AbstractLoggerHandler {

    private static final String CLASS_NAME = AbstractJavaLoggerHandler.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

    @Override
    public void logMessage(Phase phase, Map<String, Object> message) {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "logMessage", "this:{0} phase:{1} message:{2}", new Object[]{this, phase, message});
        }

        String logger = (String) GlobalContext.zget("/connection/configuration#logger", getLoggerName());

        String source = (String) GlobalContext.zget("/connection/configuration#source", getLoggerName());

        // Level.parse accepts names such as FINE or numeric strings; any other configured value
        // throws IllegalArgumentException.
        Level level = Level.parse((String) GlobalContext.zget("/connection/configuration#level", "INFO"));

        // The method is configured per phase, e.g. "#response/method", and falls back to
        // "response"; the whole message map is logged as its toString text.
        String method = (String) GlobalContext.zget("/connection/configuration#" + phase + "/method", phase.toString());
        logMessage(logger, level, source, method, message.toString());
    }

    protected void logMessage(String loggerName, Level level, String source, String method, String message) {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "logMessage", "this:{0} loggerName:{1} level:{2} source:{3} method:{4} message:{5}", new Object[]{this, loggerName, level, source, method, message});
        }

        // Looks the logger up by name on every call and uses logp so that the configured source
        // and method are recorded instead of the caller's own.
        final Logger logger = Logger.getLogger(loggerName);
        logger.logp(level, source, method, message);
    }
}
