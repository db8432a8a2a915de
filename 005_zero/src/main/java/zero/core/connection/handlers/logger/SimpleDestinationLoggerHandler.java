/*
 * Concrete destination logger that posts messages built by GlobalContextLoggerSource from the
 * global context. Its logger name is its own class name.
 */
package zero.core.connection.handlers.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;

public class SimpleDestinationLoggerHandler extends AbstractDestinationLoggerHandler {

	private static final String CLASS_NAME = SimpleDestinationLoggerHandler.class.getName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

	/**
	 * One source per handler instance; the field is package-private and non-final, so code in this
	 * package can swap it.
	 */
	LoggerSource loggerSource = new GlobalContextLoggerSource();

	@Override
	public String getLoggerName() {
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
