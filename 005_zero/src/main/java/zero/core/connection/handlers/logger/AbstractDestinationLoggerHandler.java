/*
 * Sends a logged request or response message by HTTP POST to the destination URL set in the
 * connection configuration. A missing destination raises ConnectionException, which the base
 * handler stores as the response body. Failures of the POST itself, including a non-2xx status,
 * are only logged as warnings and never reach the caller.
 */
package zero.core.connection.handlers.logger;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class AbstractDestinationLoggerHandler extends AbstractLoggerHandler {

	private static final String CLASS_NAME = AbstractDestinationLoggerHandler.class.getName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

	@Override
	public void logMessage(Phase phase, final Map<String, Object> message) throws ConnectionException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "logMessage", "this:{0} phase:{1} message:{2}", new Object[]{this, phase, message});
		}

		Object logDestination = GlobalContext.zget("/connection/configuration#destination", null);
		if (logDestination == null) {
			throw new ConnectionException("Logging destination not defined for " + destinationName);
		}

		String responseStatus;
		try {
			responseStatus = Connection.doPOST(logDestination.toString(), message).getResponseStatus();
			// A null status counts as success; "201" passes, while "404" is thrown and immediately
			// caught below as a warning.
			if (responseStatus != null && !responseStatus.startsWith("2")) {
				throw new ConnectionException("getResponseStatus():" + responseStatus);
			}

		} catch (Exception e) {
			if (_logger.isLoggable(Level.WARNING)) {
				LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "logMessage", "CWPZC1190", new Object[]{phase, destinationName, logDestination.toString(), e}, e);
			}
		}

	}
}
