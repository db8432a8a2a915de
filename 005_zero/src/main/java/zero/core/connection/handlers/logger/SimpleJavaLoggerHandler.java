/*
 * Concrete java.util.logging handler that reads messages from the global context through
 * GlobalContextLoggerSource.
 */
package zero.core.connection.handlers.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class SimpleJavaLoggerHandler extends AbstractJavaLoggerHandler {

    private static final String CLASS_NAME = SimpleJavaLoggerHandler.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");


    LoggerSource loggerSource = new GlobalContextLoggerSource();

    @Override
    public String getLoggerName() {
        // The base class uses this class name as the default logger name and source when the
        // configuration sets neither.
        return CLASS_NAME;
    }

    @Override
    public LoggerSource getLoggerSource() {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getLoggerSource", "this:{0} loggerSource:{1}", new Object[]{this, loggerSource});
        }

        return loggerSource;
    }
}
